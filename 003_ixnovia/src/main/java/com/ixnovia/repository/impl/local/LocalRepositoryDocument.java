/*
 * Adapts a java.io.File to the repository document interface; each method reads the file's own
 * name, path or parent, or opens a new stream on it.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Repository document kept as a file of the local file system.
 */
public class LocalRepositoryDocument implements RepositoryDocument {

    private final File file;

    public LocalRepositoryDocument(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getPath();
    }

    public RepositoryFolder getParentDocument() {
        // Made absolute first so that a relative file such as 'a.txt' still has a parent; only a
        // file-system root yields null, matching the interface's null-for-root rule.
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? null : new LocalRepositoryFolder(parent);
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /**
     * FileOutputStream truncates an existing file and fails when the parent directory is missing.
     */
    public OutputStream getOutputStream() throws IOException {
        return new FileOutputStream(file);
    }
}
