package com.ixnovia.xedutil.model;

/**
 * Listener monitoring a "tiny change" in DOM tree (i.e. change that 
 * doesn't change the structure itself but only the value of some tree node).
 */
public interface TinyChangeListener
{

	/**
	 * Invoked when a "tiny change" (see interface description) occurs.
	 * 
	 * @param treeModel the model where to notify of changes
	 */
	public void onTinyChange( IntrospectionTreeModel treeModel );


}
