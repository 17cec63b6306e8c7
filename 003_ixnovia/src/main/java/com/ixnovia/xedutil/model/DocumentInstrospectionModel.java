/*
 * Exposes a DOM tree as a Swing tree model whose nodes are the DOM nodes themselves and whose
 * children are each node's child list. The constructor registers a DOMSubtreeModified listener on
 * the root, so each DOM change becomes a treeStructureChanged event for the path from the root to
 * the changed node. A second listener list carries lightweight change notices that callers trigger
 * through fireTinyChange.
 */
package com.ixnovia.xedutil.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DocumentInstrospectionModel implements IntrospectionTreeModel<Node> {
    private Node root;
    private ArrayList<TreeModelListener> listeners = new ArrayList<TreeModelListener>();
    private ArrayList<TinyChangeListener> tinyListeners = new ArrayList<TinyChangeListener>();

    /**
     * The root must implement EventTarget, since it is cast in order to register the non-capturing
     * listener.
     */
    public DocumentInstrospectionModel(Node root) {
        this.root = root;
        ((EventTarget) this.root).addEventListener("DOMSubtreeModified", new EventListener() {
            public void handleEvent(Event evt) {
                fireTreeStructureChanged((Node)evt.getTarget());
            }
        }, false);
    }

    /**
     * Builds the path by walking parent links from the target up to the root, then puts the root
     * first, so the target must be the root or one of its descendants. The event's source is the
     * root.
     */
    private void fireTreeStructureChanged(Node target) {
        LinkedList<Node> lpath = new LinkedList<Node>();
        while (!(target == root)) {
            lpath.addFirst(target);
            target = target.getParentNode();
        }
        lpath.addFirst(root);
        
        Node[] branch = (Node[]) lpath.toArray(new Node[lpath.size()]);
        TreePath path = new TreePath(branch);
        TreeModelEvent event = new TreeModelEvent(root, path);
        for (TreeModelListener treeModelListener : listeners) {
            treeModelListener.treeStructureChanged(event);
        }
        
    }

    public Object getRoot() {
        return root;
    }

    public Object getChild(Object parent, int index) {
        Node n = (Node) parent;
        return n.getChildNodes().item(index);
    }

    public int getChildCount(Object parent) {
        Node n = (Node) parent;
        return n.getChildNodes().getLength();
    }

    /**
     * Only elements, documents and document fragments count as containers; text, comments and
     * attributes are shown as leaves.
     */
    public static boolean isNodesContainer(short nodeType) {
        return nodeType == Node.ELEMENT_NODE ||
                nodeType == Node.DOCUMENT_NODE ||
                nodeType == Node.DOCUMENT_FRAGMENT_NODE;
    }

    public static boolean isNodesContainer(Node node) {
        if (node == null) {
            return false;
        }
        return isNodesContainer(node.getNodeType());
    }

    public boolean isLeaf(Object node) {
        return !isNodesContainer((Node) node);
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /**
     * Compares by identity and returns -1 when the child is not found.
     */
    public int getIndexOfChild(Object parent, Object child) {
        Node n = (Node) parent;
        NodeList childNodes = n.getChildNodes();
        int length = childNodes.getLength();
        for (int i = 0; i < length; i++) {
            if (childNodes.item(i) == child) {
                return i;
            }
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * Builds a root-first list of ancestors. If a null parent is reached before the root, the list
     * from the topmost ancestor found is returned.
     */
    public List<Node> constructTreePath(Node node) {
        List<Node> list = new ArrayList<Node>();
        list.add(0, node);
        while (node != root) {
            node = node.getParentNode();
            if (node == null) {
                return list;
            }
            list.add(0, node);
        }
        return list;
    }

    public String getNameForNode(Node node) {
        return node.getNodeName();
    }



    public void addTinyChangeListener(TinyChangeListener l) {
        tinyListeners.add(l);
    }

    public void removeTinyChangeListener(TinyChangeListener l) {
        tinyListeners.remove(l);
    }

    public void fireTinyChange() {
        for (TinyChangeListener tinyChangeListener : tinyListeners) {
            tinyChangeListener.onTinyChange(this);
        }
    }
}
