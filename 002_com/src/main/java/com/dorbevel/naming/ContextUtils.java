package com.dorbevel.naming;

import com.dorbevel.naming.archive.ArchiveContext;
import com.dorbevel.naming.archive.ContentArchiveContext;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.naming.file.ContentFileContext;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.naming.url.URLContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Helpers over the server's contexts: opening directories, archives and URLs as contexts, the
 * files and URLs behind contexts, copying, binding and flushing.
 */
public class ContextUtils
{
  /**
   * Binds every entry of bindings (name to object) in context; with create set, the contexts
   * on the way to a name are created when missing.
   */
  public static void bind(Context context, Map bindings, boolean create) throws NamingException
  {
    for (Iterator i = bindings.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      // Leading and trailing '/' are dropped, so "/a/b" and "a/b" name the same entry.
      String name = AbstractContext.trim((String) entry.getKey());
      int slash = name.lastIndexOf('/');
      // E.g. "a/b/c" first makes sure "a/b" exists; a name without '/' needs nothing.
      if (create && slash > 0)
        getContext(context, name.substring(0, slash), true);
      // rebind, so an existing binding is replaced.
      context.rebind(name, entry.getValue());
    }
  }

  /**
   * Copies every entry of source into target, sub-contexts as sub-contexts.
   */
  public static void copy(Context source, Context target) throws NamingException
  {
    NamingEnumeration e = source.list("");
    while (e.hasMore())
    {
      String name = ((NameClassPair) e.next()).getName();
      Object o = source.lookup(name);
      // Sub-contexts are created in target when missing and filled recursively.
      if (o instanceof Context)
        copy((Context) o, getContext(target, name, true));
      else
        target.rebind(name, o);
    }
  }

  /**
   * Writes the changes of a memory archive back to where it came from.
   */
  public static void flush(Context context) throws IOException
  {
    // A sub-context hands off to its enclosing context until a memory archive is reached; other
    // contexts need nothing.
    if (context instanceof SubContext)
      flush(((SubContext) context).context);
    else if (context instanceof MemoryArchiveContext)
      ((MemoryArchiveContext) context).flush();
  }

  private static boolean isArchive(byte[] data, int offset, int length)
  {
    // The four bytes "PK" 3 4 begin a ZIP local file header.
    return length >= 4 && data[offset] == 'P' && data[offset + 1] == 'K' && data[offset + 2] == 3 && data[offset + 3] == 4;
  }

  /**
   * The context at path in context: a sub-context, or an archive stored there opened as a
   * context. With create set, a missing path is created as a sub-context; otherwise it throws
   * NameNotFoundException. Null when the path holds something else.
   */
  public static Context getContext(Context context, String path, boolean create) throws NamingException
  {
    // A file in a directory is read directly rather than looked up; create has no effect here.
    if (context instanceof FileContext && ((FileContext) context).getFile(path).isFile())
    {
      File file = ((FileContext) context).getFile(path);
      byte[] head = new byte[4];
      try
      {
        FileInputStream in = new FileInputStream(file);
        try
        {
          // A file shorter than four bytes, or not a ZIP, gives null.
          return in.read(head) == 4 && isArchive(head, 0, 4) ? new ContentArchiveContext(file, true) : null;
        }
        finally
        {
          in.close();
        }
      }
      catch (IOException e)
      {
        throw new NamingException("Error reading " + file + ": " + e.getMessage());
      }
    }
    Object o;
    try
    {
      o = context.lookup(path);
    }
    catch (NameNotFoundException e)
    {
      if (!create)
        throw e;
      try
      {
        return context.createSubcontext(path);
      }
      catch (NameAlreadyBoundException f)
      {
        // The path exists after all, so it is looked up again.
        o = context.lookup(path);
      }
    }
    if (o instanceof Context)
      return (Context) o;
    // Archive bytes may be stored as a byte[] or as a ByteString slice.
    ByteString data = o instanceof byte[] ? new ByteString((byte[]) o) : o instanceof ByteString ? (ByteString) o : null;
    if (data == null || !isArchive(data.data, data.offset, data.length))
      return null;
    try
    {
      // Opened in memory, keeping the enclosing context and the trimmed path.
      return new MemoryArchiveContext(context, AbstractContext.trim(path), data.data, data.offset, data.length, false);
    }
    catch (IOException e)
    {
      NamingException ne = new NamingException("Error reading archive " + path + ": " + e.getMessage());
      ne.setRootCause(e);
      throw ne;
    }
  }

  /**
   * A directory, or an archive file, or another URL's resources as a context. With create set,
   * a missing directory is made.
   */
  public static Context getContext(URL url, boolean create) throws IOException
  {
    // Non-file URLs are always read as URL resources.
    if (!"file".equals(url.getProtocol()))
      return new URLContext(url);
    File file = new File(url.getFile());
    if (file.isFile())
      return new ContentArchiveContext(file, false);
    // mkdirs runs only with create set; when it fails, FileNotFoundException.
    if (!file.isDirectory() && !(create && file.mkdirs()))
      throw new FileNotFoundException(file.toString());
    return new ContentFileContext(file, null);
  }

  /**
   * The file behind a context: its directory or archive file, or null when it has none. Create
   * is passed on to the enclosing contexts.
   */
  public static File getFile(Context context, boolean create)
  {
    if (context instanceof FileContext)
      return ((FileContext) context).getFile();
    if (context instanceof ArchiveContext)
      return ((ArchiveContext) context).getFile();
    if (context instanceof SubContext)
    {
      SubContext sub = (SubContext) context;
      File parent = getFile(sub.context, create);
      // Only a sub-context directly under a directory context has a file; others give null.
      return sub.context instanceof FileContext && parent != null ? new File(parent, sub.path) : null;
    }
    return null;
  }

  /**
   * The file of path in a context backed by a directory, or null.
   */
  public static File getFile(Context context, String path, boolean create)
  {
    File file = getFile(context, create);
    // Archives and missing directories give null; a non-null result lies in an existing directory
    // but may not exist itself.
    return file == null || !file.isDirectory() ? null : new File(file, path);
  }

  /**
   * The URL of the file or URL behind a context, or null.
   */
  public static URL getURL(Context context, boolean create) throws MalformedURLException
  {
    if (context instanceof URLContext)
      return ((URLContext) context).getURL();
    File file = getFile(context, create);
    return file == null ? null : file.toURI().toURL();
  }

  /**
   * The attributes of a context-binding element.
   */
  public static Map parseContextBindingNode(Node node)
  {
    Map values = new LinkedHashMap();
    NamedNodeMap attributes = node.getAttributes();
    // Nodes without attributes give an empty map; LinkedHashMap keeps the attribute order.
    for (int i = 0; attributes != null && i < attributes.getLength(); i++)
      values.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    return values;
  }

  public static void writeContextBindingXML(PrintWriter writer, String indent, Map values)
  {
    // E.g. {name=a} writes indent followed by <context-binding name="a" />.
    writer.print(indent + "<context-binding");
    for (Iterator i = values.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();
      // Only values are encoded, so keys must already be valid attribute names; values must be
      // strings.
      writer.print(" " + entry.getKey() + "=\"" + XMLUtils.encode((String) entry.getValue()) + '"');
    }
    writer.println(" />");
  }
}
