package com.ixnovia.xedutil.model;

import com.ixnovia.uri.FileRelativizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * Retrieves related schema annotations (<code>?related-schema</code> processing instructions)
 * from a schema document (represented by a {@link Document} object).
 */
public class RelatedSchemaAnnotation
{

	private static final Logger logger = Logger.getLogger( RelatedSchemaAnnotation.class.getName() );

	/**
	 * The key of related schema annotation.
	 */
	public static final String ANNOT_KEY = "related-schemas-info";

	/**
	 * Callback used by parsePI; a non-null return ends the scan and becomes parsePI's result.
	 */
	private interface PIVisitor
	{

		/**
		 * Visits "<code>?related-schema</code>" PI.
		 * 
		 * @param pi the PI
		 * @param uri the URI attribute of the PI
		 * @param url the URL of the PI
		 * @return in case of enumeration visitor implements the condition to
		 * step out of visitation (that causes the visit method 
		 * to return the given returned value, see {@link RelatedSchemaAnnotation#parsePI(PIVisitor)}).
		 * <code>Null</code> causes visiting other PIs.
		 */
		public Object relatedSchemaPI( ProcessingInstruction pi, String uri, String url );

	}

	private final URL documentURL;
	private final Document doc;


	/**
	 * Creates and initializes a new related schema annotation.
	 * 
	 * @param documentURL the document URL
	 * @param doc the schema document
	 */
	public RelatedSchemaAnnotation( URL documentURL, Document doc )
	{
		this.documentURL = documentURL;
		this.doc = doc;
	}


	/**
	 * The value of this thread local variable is the schema relative to which
	 * the given context is traversed now.
	 */
	private final static ThreadLocal<Stack<RelatedSchemaAnnotation>> contextSchemaStack = new ThreadLocal<Stack<RelatedSchemaAnnotation>>()
	{

		@Override
		protected Stack<RelatedSchemaAnnotation> initialValue()
		{
			return new Stack<RelatedSchemaAnnotation>();
		}

	};


	/**
	 * Assigns the contextual domain schema.
	 * Must be used with {@link #unassign()} operation.
	 * 
	 * @param contextSchema the contextual domain schema
	 */
	public static void assign( RelatedSchemaAnnotation contextSchema )
	{
		// Every push must be matched by one unassign on the same thread, even on exceptions, or
		// later getContextSchema calls see a stale schema.
		contextSchemaStack.get().push( contextSchema );
	}


	/**
	 * Unassigns the contextual domain schema.
	 */
	public static void unassign()
	{
		// Throws EmptyStackException if called without a preceding assign on this thread.
		contextSchemaStack.get().pop();
	}


	/**
	 * Retrieves the contextual domain schema. 
	 * Such schema is relative to which some context is traversed.
	 * 
	 * @return the contextual schema (may be <code>null</code>)
	 */
	public static RelatedSchemaAnnotation getContextSchema()
	{
		Stack<RelatedSchemaAnnotation> stack = contextSchemaStack.get();
		// Returns null rather than throwing when nothing is assigned on this thread.
		return stack.isEmpty() ? null : stack.peek();
	}


	/**
	 * Parses XML document and retrieves all <code>?related-schema</code> processing instructions
	 * providing the results to the given visitor, whose method 
	 * {@link PIVisitor#relatedSchemaPI(ProcessingInstruction, String, String)} is invoked for each such PI.
	 * <code>null</code> value returned enumerates other PIs.
	 * <p>
	 * PI "url" is either absolute or relative (w.r.t. URL of this composition document).
	 * 
	 * @param vis user-defined visitor to be notified of <code>?related-schema</code> PIs.
	 * @returns whatever is provided by visitor on return (can be <code>null</code>)
	 */
	private Object parsePI( PIVisitor vis )
	{
		try
		{
			// A fresh builder is made per call, so parsePI keeps no parser state between calls.
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			// Only direct children of the document node are scanned, so related-schema PIs nested
			// inside elements are ignored.
			for ( Node ch = doc.getFirstChild(); ch != null; ch = ch.getNextSibling() )
			{
				if ( ch.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE )
				{
					ProcessingInstruction pi = (ProcessingInstruction) ch;
					if ( "related-schema".equals( pi.getTarget() ) )
					{
						String content = pi.getData();
						// the PI data has attribute syntax, so it is parsed as attributes of a dummy element
						Document doc = db.parse( new ByteArrayInputStream( ("<x " + content + "/>").getBytes( StandardCharsets.UTF_8 ) ) );
						// A missing attribute yields an empty string, not null.
						String uri = doc.getDocumentElement().getAttribute( "uri" );
						String url = doc.getDocumentElement().getAttribute( "url" );
						String res = url;
						try
						{
							FileRelativizer r = new FileRelativizer( documentURL );
							// Relative URLs resolve against documentURL; absolute ones are kept as
							// they are.
							res = r.getAbsolute( url ).toURL().toString();
						}
						catch ( URISyntaxException e )
						{
							// When the relativizer rejects the URL syntax, it falls back to
							// standard URL resolution against documentURL.
							res = new URL( documentURL, url ).toString();
						}
						logger.info( url + " -> " + res );
						Object ret = vis.relatedSchemaPI( pi, uri, res );
						// The first PI for which the visitor returns non-null wins; later PIs are
						// not visited.
						if ( ret != null )
							return ret;
					}
				}
			}
			return null;
		}
		catch ( ParserConfigurationException e )
		{
			throw new RuntimeException( e );
		}
		catch ( SAXException e )
		{
			throw new RuntimeException( e );
		}
		catch ( IOException e )
		{
			throw new RuntimeException( e );
		}
	}


	/**
	 * Adds a related schema info which links to the related schema <code>url</code>
	 * and typifies it by unique, user-defined <code>uri</code>.
	 * 
	 * @param uri a name of related target namespace
	 * @param url the URL of related schema
	 */
	public void addSchema( String uri, URL url )
	{
		addSchema( uri, url.toString() );
	}


	/**
	 * Adds a related schema info which links to the related schema <code>url</code>
	 * and typifies it by unique, user-defined <code>uri</code>.
	 * 
	 * @param uri a name of related target namespace
	 * @param url the URL of related schema
	 */
	public void addSchema( String uri, String url )
	{
		// The uri and url are escaped as attribute values, so parsePI can read them back.
		ProcessingInstruction pi = doc.createProcessingInstruction( "related-schema", "uri=\"" + escapeAttr( uri ) + "\" url=\""
				+ escapeAttr( url ) + "\"" );
		// The PI goes before the root element, so parsePI, which scans top-level nodes, finds it;
		// adding the same uri twice creates a duplicate PI.
		doc.insertBefore( pi, doc.getDocumentElement() );
	}


	private static String escapeAttr( String s )
	{
		return String.valueOf( s ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" )
				.replace( "\"", "&quot;" );
	}


	/**
	 * Removes an related schema info which has user-defined <code>uri</code> of related schema.
	 * 
	 * @param uri a name of related target namespace
	 */
	public void removeSchema( final String uri )
	{
		// Only the first PI with a matching uri is removed; duplicates remain.
		ProcessingInstruction found = (ProcessingInstruction) parsePI( new PIVisitor()
		{

			public Object relatedSchemaPI( ProcessingInstruction pi, String uriFound, String url )
			{
				if ( uri.equals( uriFound ) )
				{
					return pi;
				}
				else
				{
					return null;
				}
			}

		} );
		// related schema info found
		if ( found != null )
		{
			found.getParentNode().removeChild( found );
		}
	}


	/**
	 * @return namespace URIs of the related schemas.
	 */
	public String[] getSchemas()
	{
		final List<String> found = new ArrayList<String>();
		// The visitor always returns null, so every related-schema PI is collected in document
		// order.
		parsePI( new PIVisitor()
		{

			public Object relatedSchemaPI( ProcessingInstruction pi, String uri, String url )
			{
				found.add( uri );
				return null;
			}

		} );
		return found.toArray( new String[found.size()] );
	}


	/**
	 * Retrieves an related schema info which relates to the given <code>uri</code>.
	 * As the result the URL of the related schema is found, if any.
	 * 
	 * @param uri the namespace URI of interest
	 * @return related schema info, located by the namespace URI
	 */
	public String getURL( final String uri )
	{
		// Returns the resolved absolute URL of the first matching PI, or null when no PI has this
		// uri.
		return (String) parsePI( new PIVisitor()
		{

			public Object relatedSchemaPI( ProcessingInstruction pi, String uriFound, String url )
			{
				if ( uri.equals( uriFound ) )
				{
					return url;
				}
				else
				{
					return null;
				}
			}

		} );
	}


	/**
	 * Retrieves the related schema annotation of the schema document ({@link Document})
	 * owning the given node.
	 * 
	 * @param node XML node in document tree belonging to the given schema document
	 * @return related schema annotation of the schema document {@link Document}
	 */
	public static RelatedSchemaAnnotation get( Node node )
	{
		// Accepts the document itself, since getOwnerDocument returns null for a Document node.
		Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
		// Returns null when install was never called for this document.
		return (RelatedSchemaAnnotation) doc.getUserData( ANNOT_KEY );
	}


	/**
	 * Installs the related schema annotation in the schema document ({@link Document})
	 * owning the given node.
	 * 
	 * @param documentURL
	 *           the document URL
	 * @param node XML node identifying the schema document in the document tree which to install the
	 *           annotation in
	 */
	public static void install( URL documentURL, Node node )
	{
		Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
		RelatedSchemaAnnotation annot = new RelatedSchemaAnnotation( documentURL, doc );
		// Replaces any annotation installed earlier; no user-data handler is set, so the
		// annotation is not carried over when nodes are cloned or imported.
		doc.setUserData( ANNOT_KEY, annot, null );
	}


}
