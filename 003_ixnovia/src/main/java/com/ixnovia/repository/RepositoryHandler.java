package com.ixnovia.repository;

import java.io.IOException;

/**
 * Finds repository documents by path.
 */
public interface RepositoryHandler {

    /**
     * @param path path relative to this handler, '/' separated
     * @return the document, or null when there is none at path
     */
    RepositoryDocument getDocument(String path) throws IOException;
}
