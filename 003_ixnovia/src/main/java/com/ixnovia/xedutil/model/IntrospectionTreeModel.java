/*
 * Swing tree model that also builds a path to a node, names nodes, and manages tiny-change
 * listeners.
 */
package com.ixnovia.xedutil.model;

import java.util.List;

import javax.swing.tree.TreeModel;

public interface IntrospectionTreeModel<T> extends TreeModel {

    List<T> constructTreePath(T node);

    String getNameForNode(T node);

    void addTinyChangeListener(TinyChangeListener l);

    void removeTinyChangeListener(TinyChangeListener l);

}
