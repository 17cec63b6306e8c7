package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Iterates the sub-folders of a folder accepted by a filter, optionally through all levels below.
 * The listing is taken up front, so documents may be deleted while iterating.
 */
public class FolderIterator {

    private final LinkedList<RepositoryFolder> found = new LinkedList<RepositoryFolder>();

    /**
     * Breadth first: all folders of one level come before those of the next. The root itself is
     * never returned.
     */
    public FolderIterator(RepositoryFolder root, NameFilter filter, boolean recursive) {
        List<RepositoryFolder> todo = new ArrayList<RepositoryFolder>();
        todo.add(root);
        while (!todo.isEmpty()) {
            for (RepositoryDocument doc : todo.remove(0).getDocuments()) {
                if (doc instanceof RepositoryFolder) {
                    // A null filter accepts every folder.
                    if (filter == null || filter.accept(doc)) {
                        found.add((RepositoryFolder) doc);
                    }
                    // Folders the filter rejects are still descended into, so matches below them
                    // are found.
                    if (recursive) {
                        todo.add((RepositoryFolder) doc);
                    }
                }
            }
        }
    }

    public boolean hasNext() {
        return !found.isEmpty();
    }

    public RepositoryDocument getNext() {
        return found.removeFirst();
    }
}
