package com.ixnovia.repository;

import com.ixnovia.repository.impl.local.LocalRepositoryFolder;

import java.io.File;

/**
 * Gives the repository folder the application currently works in.
 */
public final class RepositoryController {

    /** System property naming the directory of the current folder; the working directory else. */
    public static final String CURRENT_FOLDER = "com.ixnovia.repository.currentFolder";

    private RepositoryController() {
    }

    public static RepositoryFolder getCurrentFolder() {
        // The property is read on every call, so a change takes effect at once.
        return new LocalRepositoryFolder(new File(System.getProperty(CURRENT_FOLDER, System.getProperty("user.dir"))));
    }
}
