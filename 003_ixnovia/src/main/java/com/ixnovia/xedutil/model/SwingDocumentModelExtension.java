package com.ixnovia.xedutil.model;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

/**
 * Extension of DocumentModel providing the GUI details for the document model, 
 * especially as far as the Java Swing is concerned.
 */
public interface SwingDocumentModelExtension extends DocumentModelExtension
{

	/**
	 * Unique ID of the extension.
	 */
	public static final String ID = "swing-document-model-extension";


	/**
	 * Per-document Swing tree settings; null renderer, editor or listener means the tree keeps its
	 * defaults.
	 */
	public interface JTreeExtension
	{

		/**
		 * Xml model used.
		 */
		public IntrospectionTreeModel getModel();


		/**
		 * @return custom cell renderer for this schema, can be null
		 */
		public TreeCellRenderer getCellRenderer();


		public TreeCellEditor getCellEditor( JTree tree );


		public TreeSelectionListener getSelectionListener();


		/**
		 * Returns if this document model is editable.
		 * 
		 * @returns true if editable
		 */
		boolean isEditable();

	}


	/**
	 * A common tree extension class.
	 *
	 */
	public static class SimpleTreeExtension implements JTreeExtension
	{

		private final IntrospectionTreeModel model;


		public SimpleTreeExtension( IntrospectionTreeModel model )
		{
			this.model = model;
		}


		public IntrospectionTreeModel getModel()
		{
			return model;
		}


		public TreeCellRenderer getCellRenderer()
		{
			return null;
		}


		public TreeCellEditor getCellEditor( JTree tree )
		{
			return null;
		}


		public TreeSelectionListener getSelectionListener()
		{
			return null;
		}


		public boolean isEditable()
		{
			return false;
		}
	}


	/**
	 * Gives the tree settings for this document model.
	 */
	public JTreeExtension getJTreeExtension();


	/**
	 * Returns the source component or null.
	 * 
	 * @return the source component or null
	 */
	public Component getSourceComponent();


}
