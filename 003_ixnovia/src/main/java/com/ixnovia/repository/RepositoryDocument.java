package com.ixnovia.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A named piece of content in a repository; folders are documents too.
 */
public interface RepositoryDocument {

    String getName();

    String getPath();

    /**
     * @return the folder holding this document, null for a repository root
     */
    RepositoryFolder getParentDocument();

    /**
     * Each call opens a new stream that the caller must close.
     */
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
