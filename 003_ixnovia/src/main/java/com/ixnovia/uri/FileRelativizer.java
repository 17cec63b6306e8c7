package com.ixnovia.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Resolves references relative to a base document URL.
 */
public class FileRelativizer {

    private final URI base;

    public FileRelativizer(URL base) throws URISyntaxException {
        // toURI fails for URLs that are not valid URIs, such as ones with unescaped spaces.
        this.base = base.toURI();
    }

    /**
     * @return spec itself when absolute, else spec resolved against the base
     * @throws URISyntaxException when spec is no URI or cannot be made absolute
     */
    public URI getAbsolute(String spec) throws URISyntaxException {
        URI res = base.resolve(new URI(spec));
        // An opaque base such as a mailto: URI returns a relative spec unchanged, so it is still
        // relative.
        if (!res.isAbsolute()) {
            throw new URISyntaxException(spec, "Cannot be resolved against " + base);
        }
        return res;
    }
}
