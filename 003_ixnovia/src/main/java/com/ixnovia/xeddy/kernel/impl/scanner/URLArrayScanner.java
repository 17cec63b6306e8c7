package com.ixnovia.xeddy.kernel.impl.scanner;

import com.ixnovia.xeddy.kernel.Assembler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Finds the descriptors of a module, META-INF/xeddy/&lt;module&gt;.xml, at every URL of the
 * class path and joins them into one {@link Assembler}.
 */
public final class URLArrayScanner {

    /**
     * %s takes the module name: "core" gives META-INF/xeddy/core.xml.
     */
    public static final String DESCRIPTOR = "META-INF/xeddy/%s.xml";

    private URLArrayScanner() {
    }

    /**
     * @throws FileNotFoundException when the class path holds no descriptor of the module
     */
    public static Assembler load(String module) throws IOException {
        ClassLoader cl = URLArrayScanner.class.getClassLoader();
        // getResources yields one URL per class path entry holding the file, so every jar can add
        // instances.
        List<URL> urls = Collections.list(cl.getResources(String.format(DESCRIPTOR, module)));
        if (urls.isEmpty()) {
            throw new FileNotFoundException("No descriptor of module " + module);
        }
        Assembler asm = new Assembler(cl);
        try {
            // Descriptors are added in class path order, so a later one replaces ids declared
            // earlier.
            for (URL url : urls) {
                try (InputStream in = url.openStream()) {
                    // The system id lets relative references inside the descriptor resolve against
                    // its URL.
                    asm.addDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in, url.toString()));
                }
            }
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read descriptor of module " + module, e);
        }
        return asm;
    }
}
