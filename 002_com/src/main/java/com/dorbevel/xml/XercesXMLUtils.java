package com.dorbevel.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses with Apache Xerces (chosen by the system property xml.parser=xerces). Its JAXP factory
 * is looked up by name, so Xerces must be on the class path; otherwise the lookup fails and
 * XMLUtils falls back to the default parser.
 */
class XercesXMLUtils {

  static Document getXercesDocument( InputSource source,
                     ErrorHandler errorHandler,
                     EntityResolver resolver,
                     boolean validate )
  throws SAXException, IOException, InstantiationException {
    try {
      // Naming the class with this class's loader picks Xerces even when another JAXP parser is
      // the default. If the class is absent, newInstance throws FactoryConfigurationError here.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(
        "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl", XercesXMLUtils.class.getClassLoader());
      factory.setValidating( validate );
      // The parser is namespace aware, so elements keep their namespace URIs and local names.
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      if( resolver != null )
        builder.setEntityResolver( resolver );
      if( errorHandler != null )
        builder.setErrorHandler( errorHandler );
      return builder.parse( source );
    }
    catch( ParserConfigurationException e ) {
      // Reported as InstantiationException, which carries only the message.
      throw new InstantiationException("Invalid parser configuration: "+e.getMessage() );
    }
  }
}
