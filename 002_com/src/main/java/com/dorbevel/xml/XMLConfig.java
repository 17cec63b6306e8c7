/*
 * Base for configuration objects loaded from an XML document. init reads the bytes and parses them
 * through XMLUtils, with this object as entity resolver and error handler. It then checks the root
 * name through the subclass's verifyDocumentType and walks the root attributes and child elements,
 * sending each to the assembly or the deployment parse hooks depending on the mode flag. Parser
 * problems collect in a buffer kept in the attributes map and become a SAXException in
 * handleParserError. For file URLs the modification time is recorded, so that isUpdated can detect
 * edits and store can write writeConfig output back.
 */
package com.dorbevel.xml;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.util.AttributeContainer;
import com.dorbevel.util.CollectionLogger;
import com.dorbevel.util.SystemUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class XMLConfig
  extends AbstractDescribable
	implements EntityResolver, ErrorHandler, AttributeContainer  {
  
	/**
	 * System properties read once at class load: validation off by default, interactive rewrite
	 * off, file polling on.
	 */
	protected final static boolean VALIDATE =
		SystemUtils.getSystemBoolean( "xml.validate", false );
	protected final static boolean REWRITE_MISFORMED =
		SystemUtils.getSystemBoolean( "xml.rewrite", false );
  protected final static boolean POLL_FILES =
      SystemUtils.getSystemBoolean( "poll.files", true );

	private URL url;
  /**
   * File time at the last load or store; 0 for non-file URLs, and -1 after invalidate so that a
   * file-backed config reports itself updated.
   */
  protected long lastModified;
	protected File file;
	protected CollectionLogger logger;
	protected XMLConfig parent;
	private Context context;
  /**
   * Per-instance copy of VALIDATE; handleParserError switches it off temporarily.
   */
  protected boolean validate = VALIDATE;
	/**
	 * True only while the byte-level init runs; the finally block clears it even on failure.
	 */
	protected boolean inDeploymentMode;

	private String documentEncoding = "utf-8";
  /**
   * Created lazily; besides other attributes it holds the problem buffer and writer under the keys
   * "problemBuffer" and "problemWriter".
   */
  private Map attributes;
	
	public XMLConfig(
    XMLConfig parent
  ) {
		this.parent = parent;
	}

	public XMLConfig(
		URL url,
		XMLConfig parent
	) throws IOException, SAXException, InstantiationException {
		this.parent = parent;
		init( url );
	}

	public void setURL( URL url )
    throws InstantiationException {
		this.url = url;
		initLastModifieds();
	}
	
	public void initLastModifieds()
    throws InstantiationException {
		// Only file: URLs get a File; for example, file:/conf/app.xml gives File("/conf/app.xml")
		// and its timestamp.
		if( url != null && url.getProtocol().equals("file")) {
			file = new File( url.getFile() );
			lastModified = file.lastModified();
		}
		else {
			file = null;
			lastModified = 0;
		}
	}

	protected void assemblyPostInit()
    throws InstantiationException {}

	protected void postInit()
    throws InstantiationException {}

	public synchronized void init( URL url )
    throws IOException, InstantiationException {
		try {
			// Set first so that error messages, getName and handleParserError's reload can use the
			// URL.
			setURL( url );
			byte[] data = IOUtils.getContent( url );
			if( data == null ) {
				throw new InstantiationException("Unable to read file at " +url.toExternalForm() );
			}
			// Cleared here because the deployment-mode call below skips its own reset.
			reset();
			this.init( data, 0, data.length, true );
    }
    catch (SAXException e) {
			throw new InstantiationException(e.getMessage());
		}
		finally {
			// Runs even on failure, so a broken file matches its recorded time and is not reported
			// as updated again until it is edited.
			initLastModifieds();
		}
	}

	public synchronized void init(
		byte[] data,
		int offset,
		int length,
    boolean deploymentPartOnly
	)throws InstantiationException,IOException, SAXException {

		// Assembly parses start from empty attributes; deployment parses keep the attributes
		// gathered earlier.
		if( !deploymentPartOnly ) {
			reset();
		}

    // attributes are not cleared after an exception
    // so remove the parser problems here for the retry
    if( attributes != null ) {
      attributes.remove( "problemBuffer" );
      attributes.remove( "problemWriter" );
    }
		this.inDeploymentMode = deploymentPartOnly;
		try {
			InputSource in = new InputSource( new ByteArrayInputStream(data,offset,length) );
			// Gives relative system ids a base; any failure to set it is ignored.
			try { in.setSystemId("."); }
		  catch( Throwable e ) {}	
      try {
        Document doc = XMLUtils.getDocument( in, this, this, validate );
        if( doc != null ) {
          try {
            Element docElement = doc.getDocumentElement();
            if ( docElement == null ) {
                throw new InstantiationException( "Error parsing "+getName()+", empty document" );
            }

            // The subclass throws InstantiationException when the root element name is not the
            // expected one.
            verifyDocumentType( docElement.getNodeName() );
            parseRootNode( docElement, deploymentPartOnly );
          }
          catch( InstantiationException e ) {
			// Don't rethrow if parser problems were recorded
            if( getProblemBuffer() == null ) {
                throw e;
            }
          }
        }
        // Any recorded problem fails the load, even warnings alone, unless handleParserError's
        // interactive rewrite is accepted.
        if( getProblemBuffer() != null ) {
          handleParserError( getProblems(), deploymentPartOnly );
        }
      }
      catch (SAXException e) {
        String problems1 = getProblems();

        // If nothing was recorded, for example an error raised while validation is off, the
        // exception message is used as the problem text.
        if ( (problems1 == null) || (problems1.trim().length() == 0) )  {
          if (e.getMessage() != null) {
            problems1 = e.getMessage();
          }
        }
        handleParserError( problems1, deploymentPartOnly );
      }
		}
		finally {
			this.inDeploymentMode = false;
		}
		// Runs only when parsing succeeded; both hooks do nothing in this class.
		if( deploymentPartOnly ) {
			postInit();
		}
		else {
			assemblyPostInit();
		}
	}
	
	protected void handleParserError( String problems, boolean inDeploymentMode )
			throws SAXException, IOException, InstantiationException {
		// The rewrite path reparses without validation, prints the problems and the regenerated
		// config, and asks on stdin. An answer starting with "y" in any case stores the file;
		// anything else throws. When stdin is at end, readLine returns null and the resulting
		// NullPointerException counts as "no".
		if( validate && REWRITE_MISFORMED ) {
			validate = false;
			try {
				init( getURL() );
				System.err.println("The following errors occured processing "+this+":");
				System.err.println(problems);
				System.err.println("Rewrite it to look like this?");
				PrintWriter out = new PrintWriter( System.err, true );
				writeConfig( out );
				out.println();
				out.flush();
				System.err.println("Yes/No?");
				
				BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
				boolean y = false;
				try {
					y = in.readLine().toLowerCase().startsWith("y");
				}
				catch( NullPointerException e ) {}
				if( y ) {
					store();
					System.out.println("Config updated...");
					initLastModifieds();
				}
				else {
					throw new SAXException( problems );
				}
			}
			finally {
				// Restored to true, the value it must have had to enter this branch.
				validate = true;
			}
		}
		else {
			throw new SAXException( problems );
		}
	}
	
	protected void reset() {
		// Drops every attribute, not only the problem buffer.
		attributes = null;
	}

	protected void parseRootNode( Node node, boolean inDeploymentMode )
			throws InstantiationException {
		NamedNodeMap attr = node.getAttributes();
		
		if( attr != null ) {
			int    i, l;
			Node   n;
			String v, value;
			
			// Every root attribute goes to the hook for the current mode; the base hooks throw on
			// unknown names.
			for( i=0, l=attr.getLength(); i<l; ++i ) {
				n = attr.item(i);
				v = n.getNodeName();
				value = n.getNodeValue();
				if( !inDeploymentMode ) {
					parseRootNodeValue( v, value );
				}
				else {
					parseDeploymentRootNodeValue( v, value );
				}
			}
    }
    
		// child nodes
		NodeList nl = node.getChildNodes();
		int i;

		for( i=0; i<nl.getLength(); ++i ) {
			// Skips text, comment and CDATA nodes, whose DOM names begin with "#", so whitespace
			// between elements is ignored.
			if( !nl.item(i).getNodeName().startsWith("#") ) {
				if( !inDeploymentMode ) {
					parseMainNode( nl.item(i) );
				}
				else {
					parseDeploymentMainNode( nl.item(i) );
				}
			}
		}
	}

	protected void parseDeploymentRootNodeValue( String attributeName, String attributeValue )
			throws InstantiationException {
		// The deployment root accepts only display-name.
		if( attributeName.equals("display-name") ) {
			setDisplayName( attributeValue );
		}
		else {
			throw new InstantiationException("Unknown deployment root-tag attribute: "+attributeName );
		}
	}

	protected void parseMainNode( Node node )
			throws InstantiationException {

		// The base assembly parser knows only <name>; subclasses override this to accept more
		// tags.
		if( node.getNodeName().equals("name") ) {
			setName( XMLUtils.getStringValue(node) );
		}
		else {
			throw new InstantiationException("Unknown assembly tag in "+url+": <"+node.getNodeName()+">");
		}
	}

	protected void parseDeploymentMainNode( Node node )
			throws InstantiationException {
		// The base deployment parser accepts no child elements at all.
		throw new InstantiationException("Unknown deployment tag in "+this+": <"+node.getNodeName()+">");
	}

	protected void parseRootNodeValue( String attributeName, String attributeValue )
			throws InstantiationException {
		if( attributeName.equals("display-name") ) {
			setDisplayName( attributeValue );
		}
		else if( attributeName.equals("id") ) {
			// accepted and ignored
		}
		else {
			throw new InstantiationException("Unknown assembly root-tag attribute: "+attributeName );
		}
	}
	
	/////////////////////////
	// EntityResolver
	
	public InputSource resolveEntity(
		String publicID,
		String systemID
	) {
		String dtd = getDTDPath();
		
		// A DTD is served from the classpath only when validating and a subclass supplies a path.
		// Otherwise an empty source is returned, so the parser does not fetch the external entity.
		if( validate && dtd != null ) {
			InputStream in = getClass().getClassLoader().getResourceAsStream( dtd );
			if( in != null ) {
				return new InputSource( in );
			}
		}
		return new InputSource( new ByteArrayInputStream(new byte[0]) );
	}
	
	public String toString() {
		// Uses the display name first, then the URL, then the naming context.
		if( getDisplayName() == null ) {
			if( url != null ) {
				return url.toString();
			}
			else if( context != null ) {
				return getContext().toString();
			}
			else {
				return super.toString();
			}
		}
		else {
			return getDisplayName();
		}
	}

	protected String getDirectoryURLString() {
		String url = this.url.toExternalForm();
		
		// Keeps everything up to the last slash; for example, "file:/conf/app.xml" gives
		// "file:/conf/". Requires a non-null url.
		return url.substring( 0, url.lastIndexOf('/') + 1 );
	}
	
	public synchronized boolean isUpdated() {
    if( !POLL_FILES ) {
      return false;
    }
		if( file == null ) {
			return false;
		}
		// Any difference counts, including an older time or the -1 set by invalidate.
		boolean updated = file.lastModified() != lastModified;
		return updated;
	}
	
	public String getName() {
		// Falls back from the explicit name to the URL, then the context's namespace name, then
		// "Unknown config".
		String s = super.getName();
		if( s != null ) {
			return s;
		}
		if( url != null ) {
			return url.toString();
		}
		else {
			try {
				if( context == null ) {
					return "Unknown config";
				}
				return context.getNameInNamespace();
			}
			catch( NamingException e ) {
				return "Unknown config";
			}
		}
	}
	
	public String getExplicitName() {
		return super.getName();
	}
	
	public boolean equals( Object other ) {
		// Equal when URL and load time match; a non-XMLConfig argument, or a null other or url,
		// raises an exception that is caught and returns false.
		try {
			XMLConfig config = (XMLConfig)other;

			return
				url.equals( config.url ) &&
			  lastModified == config.lastModified;
		}
		catch( Exception e ) {
			return false;
		}
	}

	public void update()
    throws InstantiationException {
		try {
			// Reparses from the current URL in deployment mode, turning an IOException into
			// InstantiationException.
			init( url );
		}
		catch( IOException e ) {
			throw new InstantiationException("Unable to read config-file at " +url +": "+e.getMessage() );
		}
	}

	protected String getDTDPath() {
		return null;
	}
	
	public void invalidate() {
		// Forces isUpdated to report true for a file-backed config while polling is on.
		lastModified = -1;
	}

	public void store()
    throws IOException {
    storeToURL();
	}

	public synchronized void storeToURL()
    throws IOException {

		OutputStream out;

    if( file == null && url == null ) {
      throw new IOException("No URL specified to store this configuration to");
    }
		// A file: URL writes straight to the File; other URLs go through the connection's output
		// stream.
		if( file != null ) {
			out = new FileOutputStream( file );
		}
		else {
			out = url.openConnection().getOutputStream();
		}
		PrintWriter writer = new PrintWriter(
			new OutputStreamWriter(
				out,
				this.getDocumentEncoding()
			)
		);
		writeConfig( writer );
		writer.close();
		// PrintWriter does not throw on write failures, so checkError after close is where they
		// surface.
		if( writer.checkError() ) {
			throw new IOException( "Error writing " + this );
		}
		out.close();
		try {
			// Records the new file time so that this config's own write is not later seen as an
			// external edit.
			initLastModifieds();
    }
    catch( InstantiationException e ) {
      throw new IOException( e.getMessage() );
    }
	}

	protected abstract void writeConfig( PrintWriter writer )
    throws IOException;

	public void create( URL url )
    throws IOException {
		try {
			// Points the config at the new URL and writes the current state there.
			setURL( url );
			store();
		}
		catch( InstantiationException e ) {
			throw new IOException( e.getMessage() );
		}
	}

	public abstract void verifyDocumentType( String documentTypeName )
    throws InstantiationException;
    	
	public URL getURL() {
		if( url != null ) {
			return url;
		}
		else if( context != null ) {
			try {
				File file = ContextUtils.getFile( context, false );

				if( file == null ) {
					return null;
				}
				return file.toURL();
			}
			catch( IOException e ) {
				return null;
			}
		}
		return null;
	}

	public Context getContext() {
		return context;
	}

	public void setContext( Context ctx ) {
		// A context cannot be attached while the URL names a .xml file; doing so throws
		// InternalError.
		if( ctx != null && url != null && url.getFile().endsWith(".xml") )
			throw new InternalError("Illegal context setting");
		this.context = ctx;
	}

	public String getProblems() {
		if( this.getProblemWriter() == null ) {
      return "";
    }
		// Flushed so that everything written so far reaches the buffer before it is read.
		this.getProblemWriter().flush();
		String problems = new String( this.getProblemBuffer().toCharArray() );
		return problems;
	}
	
  private void initProblemWriter() {
    // Created once per parse; init removes both entries before each parse.
    if( this.getProblemWriter() == null ) {
      CharArrayWriter buffer = new CharArrayWriter();
  
      getAttributes().put( "problemBuffer", buffer );
      getAttributes().put( "problemWriter", new PrintWriter(buffer) );
    }
  }

	public void warning(SAXParseException e) {
		// Warnings and errors are recorded only when validating, while fatalError always records.
		if( !validate ) {
			return;
		}
		initProblemWriter();
		String pos="";
		
		if( e.getLineNumber() >= 0 ) {
			pos=" at line "+e.getLineNumber();
			if( e.getColumnNumber() >= 0 ) {
				pos+=" offset "+e.getColumnNumber();
			}
		}
		
		this.getProblemWriter().write( "Warning"+pos+": " );
		this.getProblemWriter().write( e.getMessage()+ "\n" );
	}
	
	public void error(SAXParseException e) 
			throws SAXException {
		if( !validate ) {
			return;
		}
		initProblemWriter();
		String pos="";
		
		if( e.getLineNumber() >= 0 ) {
			pos=" at line "+e.getLineNumber();
			if( e.getColumnNumber() >= 0 ) {
				pos+=" offset "+e.getColumnNumber();
			}
		}
		
		this.getProblemWriter().write( "Error"+pos+": " );
		this.getProblemWriter().write( e.getMessage()+ "\n" );
		// Unlike warnings, an error aborts the parse, carrying all problems recorded so far.
		throw new SAXException(getProblems());
	}
	
	public void fatalError(SAXParseException e)
      throws SAXException {
    // Records the problem but does not throw here.
    initProblemWriter();
    String pos="";
    
    if( e.getLineNumber() >= 0 ) {
      pos=" at line "+e.getLineNumber();
      if( e.getColumnNumber() >= 0 ) {
        pos+=" offset "+e.getColumnNumber();
      }
    }

    // Adds the source URL, when one is known, to the position text.
    if( this.getURL() != null ) {
      pos += " in "+this.getURL();
    }
    
    this.getProblemWriter().write( "Fatal error"+pos+": " );
    this.getProblemWriter().write( e.getMessage()+ "\n" );
  }
    
  public boolean  isValidating() {
		return validate;
  }
    
  public String getDocumentEncoding() {
    return this.documentEncoding;
  }

  private CharArrayWriter getProblemBuffer() {
    // Null until the first problem is recorded in this parse.
    return attributes==null? null: (CharArrayWriter)attributes.get("problemBuffer");
  }

  private PrintWriter getProblemWriter() {
    return attributes==null? null: (PrintWriter)attributes.get("problemWriter");
  }

	public Map getAttributes() {
    if( attributes == null ) {
  		attributes = new HashMap();
  	}
		return attributes;
	}

  /**
   * Discards any recorded parser problems.
   */
  protected void resetProblems() {
    if( attributes != null ) {
      attributes.remove( "problemBuffer" );
      attributes.remove( "problemWriter" );
    }
  }
}
