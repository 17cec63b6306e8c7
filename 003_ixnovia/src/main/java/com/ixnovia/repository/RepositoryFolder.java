package com.ixnovia.repository;

import java.io.IOException;
import java.util.List;

/**
 * A document holding other documents; paths given to getDocument are relative to it.
 */
public interface RepositoryFolder extends RepositoryDocument, RepositoryHandler {

    /**
     * @return the child folder, created unless it exists
     */
    RepositoryFolder createFolder(String name) throws IOException;

    /**
     * @param overwrite whether an existing document of that name may be taken over; when false
     *        an existing one makes this fail
     */
    RepositoryDocument createDocument(String name, boolean overwrite) throws IOException;

    /**
     * Deletes a child document, a folder with all its content.
     */
    void deleteDocument(RepositoryDocument document) throws IOException;

    /**
     * @return the direct children, sorted by name
     */
    List<RepositoryDocument> getDocuments();
}
