package com.ixnovia.urlres;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns a URL text, possibly relative or symbolic, into a URL; kept by serializable holders.
 */
public interface URLResolver extends Serializable {

    /**
     * Implementations are serialized with their holders, so their fields must be serializable too.
     */
    URL resolve(String url) throws MalformedURLException;
}
