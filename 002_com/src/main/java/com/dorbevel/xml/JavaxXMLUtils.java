/*
 * Parses an XML InputSource into a namespace-aware DOM Document using the JAXP default
 * DocumentBuilderFactory. Validation is optional, and an entity resolver and error handler
 * supplied by the caller are installed when present.
 */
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

class JavaxXMLUtils {
  
  static Document getJavaxDocument( InputSource source, 
                     ErrorHandler errorHandler,
                     EntityResolver resolver,
                     boolean validate )
  throws SAXException, IOException, InstantiationException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating( validate );
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // A null resolver or handler leaves the builder's defaults in place.
      if( resolver != null ) {
  			builder.setEntityResolver( resolver );
      }
      if( errorHandler != null ) {
        builder.setErrorHandler( errorHandler );
      }
      return builder.parse( source );
		}
 		catch( ParserConfigurationException e ) {
			// Configuration failures become InstantiationException, so callers handle one
			// exception type for setup problems.
			throw new InstantiationException("Invalid parser configuration: "+e.getMessage() );
		}
  }
  
}
