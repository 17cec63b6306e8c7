/*
 * Maps folder operations onto a directory. Children are Files resolved under it, wrapped as a
 * folder when they are directories and as a plain document when they are regular files. Listing
 * sorts the names and looks each one up through getDocument. Deletion recurses before removing the
 * directory itself.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repository folder kept as a directory of the local file system.
 */
public class LocalRepositoryFolder extends LocalRepositoryDocument implements RepositoryFolder {

    public LocalRepositoryFolder(File dir) {
        super(dir);
    }

    public RepositoryDocument getDocument(String path) {
        File f = new File(getFile(), path);
        // A path that is neither a directory nor a regular file, such as a missing one, gives
        // null.
        return f.isDirectory() ? new LocalRepositoryFolder(f) : f.isFile() ? new LocalRepositoryDocument(f) : null;
    }

    public RepositoryFolder createFolder(String name) throws IOException {
        File f = new File(getFile(), name);
        // An existing directory is reused; mkdirs also makes missing parents, so 'a/b' works when
        // 'a' is absent.
        if (!f.isDirectory() && !f.mkdirs()) {
            throw new IOException("Cannot create folder " + f);
        }
        return new LocalRepositoryFolder(f);
    }

    public RepositoryDocument createDocument(String name, boolean overwrite) throws IOException {
        File f = new File(getFile(), name);
        // createNewFile returning false means the name exists: that passes only with overwrite set
        // and an existing regular file, never a directory.
        if (!f.createNewFile() && (!overwrite || !f.isFile())) {
            throw new IOException("Cannot create document " + f);
        }
        return new LocalRepositoryDocument(f);
    }

    public void deleteDocument(RepositoryDocument document) throws IOException {
        // Only the document's name is used, resolved under this directory.
        delete(new File(getFile(), document.getName()));
    }

    private static void delete(File f) throws IOException {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because delete fails on a non-empty directory.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
    }

    public List<RepositoryDocument> getDocuments() {
        List<RepositoryDocument> docs = new ArrayList<RepositoryDocument>();
        String[] names = getFile().list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                docs.add(getDocument(name));
            }
        }
        return docs;
    }
}
