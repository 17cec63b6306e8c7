package com.ixnovia.xedutil.io;

import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XMLUtils {

    /**
     * Depends on the document's implementation also supporting DOM Load and Save.
     */
    public static void storeDocument(Document doc, Writer writer) {
        // TODO: cast dla Xerces, to moŝe być zle z innym parserem
        DOMImplementationLS impl = (DOMImplementationLS) doc.getImplementation();
        LSSerializer domWriter = impl.createLSSerializer();
        LSOutput dOut = impl.createLSOutput();
        dOut.setCharacterStream(writer);
        domWriter.write(doc, dOut);
    }
}
