/*
 * Turns a JSP page into a loaded servlet in four steps. compile inlines the page's static includes
 * into one text, recording each file and its date. translate turns that text into the source of an
 * HttpServlet subclass plus a map from generated lines to text positions. compileSource hands the
 * source to the application's compiler and keeps the class bytes, and getInstance defines those
 * classes in a new class loader and instantiates the servlet. isUpToDate and flushBeans compare
 * recorded file dates, and getJSPLine maps a generated line back to a page line through lineMap
 * and the include tree.
 */
package com.dorbevel.server.http;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.server.http.deployment.ServletDescriptor;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * A JSP page compiled into a servlet class by the server's compiler. The page is translated to
 * Java: template text is written out, and scriptlets, expressions, declarations, the page,
 * include and taglib directives, jsp:include / jsp:forward (with jsp:param), jsp:useBean,
 * jsp:setProperty, jsp:getProperty and the tags of tag libraries work on the implicit objects
 * request, response, session, application, config, pageContext, out (a JspWriter) and page. A
 * compiled page is cached (serialized, with its class bytes) and is up to date while its files
 * are unchanged.
 */
public class JSPPage implements Serializable
{
  /** A quoted attribute value: a request-time <%= %> expression, or text that may escape its quotes and backslashes with a backslash. */
  private static final String VALUE = "(?<quote>[\"'])(<%=.*?%>|(?:\\\\.|.)*?)\\k<quote>";
  /**
   * Group 1 is the attribute name, group 2 the opening quote and group 3 the raw value, which
   * attributes then unescapes.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("(?s)([\\w:-]+)\\s*=\\s*" + VALUE);
  private static final Pattern QUOTED = Pattern.compile("(?s)" + VALUE);
  /**
   * Numbers generated class names so two pages whose paths reduce to the same characters still get
   * distinct classes; changed only under the JSPPage class lock.
   */
  private static int counter;

  /**
   * Transient, so a page read back from the cache has neither until getInstance is called with its
   * application.
   */
  public transient HttpApplication application;
  public transient Servlet instance;
  public String requestURI;
  public String pageClassName;
  public File file;
  /** Class name to bytes, until the instance is made. */
  public Map classData;
  public List tagLibraryNames;
  /** JSPBeanInfo of beans the page uses, or null. */
  public List beans;
  public long lastModifiedCheck;
  public long lastUsed;
  /**
   * Parallel lists: every file read by include, in reading order, with the modification time it
   * had when read; isUpToDate compares against them.
   */
  private List files = new ArrayList();
  private List fileDates = new ArrayList();
  /**
   * Indexed by the 1-based line of the generated source, the way compilers report lines; each
   * entry is a position in the inlined page text, or -1.
   */
  private int[] lineMap;
  /**
   * Root of the include tree, covering the whole inlined text.
   */
  private JSPStaticInclude mappedStaticInclude;

  /**
   * Translates and compiles the page at path of application.
   */
  public static JSPPage compile(HttpApplication application, String path, ServletDescriptor descriptor)
    throws JSPCompilationException, IOException, ServletException
  {
    JSPPage page = new JSPPage();
    page.application = application;
    page.requestURI = path;
    String real = application.getRealPath(path);
    if (real == null || !new File(real).isFile())
      throw new JSPFileNotFoundException(path);
    page.file = new File(real);
    synchronized (JSPPage.class)
    {
      // Every character but letters and digits becomes an underscore, e.g. path "/a/b.jsp" with
      // counter 3 gives "__jspPage3__a_b_jsp", a legal Java identifier.
      page.pageClassName = "__jspPage" + (counter++) + "_" + path.replaceAll("[^A-Za-z0-9]", "_");
    }
    StringBuffer text = new StringBuffer();
    // The order matters: include must fill the text and the files list before translate reads the
    // text, and translate must fill lineMap before compileSource maps compiler errors through it.
    page.mappedStaticInclude = page.include(new ByteString(path), page.file, text, null);
    String source = page.translate(text.toString());
    page.compileSource(source);
    return page;
  }

  private JSPStaticInclude include(ByteString path, File f, StringBuffer text, JSPStaticInclude parent) throws IOException
  {
    if (!f.isFile())
      throw new JSPFileNotFoundException(path.toString());
    files.add(f);
    fileDates.add(Long.valueOf(f.lastModified()));
    byte[] bytes = Files.readAllBytes(f.toPath());
    // the contentType of a page directive may name the charset that the page is written in
    Matcher charset = Pattern.compile("<%@\\s*page\\s[^>]*?contentType\\s*=\\s*[\"'][^\"']*charset\\s*=\\s*([\\w.:-]+)").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
    String content = new String(bytes, Charset.forName(charset.find() ? charset.group(1) : application.getDefaultCharSet() == null ? "ISO-8859-1" : application.getDefaultCharSet()));
    // Starts at the current text length, so positions in this file's content are offsets into the
    // one inlined text.
    JSPStaticInclude inc = new JSPStaticInclude(path, text.length(), parent);
    Matcher m = Pattern.compile("<%@\\s*include\\s+file\\s*=\\s*[\"']([^\"']+)[\"']\\s*%>").matcher(content);
    int last = 0;
    while (m.find())
    {
      // The directive itself is dropped; its place in the text is taken by the included file's
      // content.
      text.append(content, last, m.start());
      String name = m.group(1);
      // A relative name is resolved against the including page's directory, e.g. "c.jsp" included
      // from "/a/b.jsp" becomes "/a/c.jsp".
      String target = name.startsWith("/") ? name : path.toString().substring(0, path.toString().lastIndexOf('/') + 1) + name;
      String real = application.getRealPath(target);
      // A path the application cannot map is tried as a plain file path.
      include(new ByteString(target), real == null ? new File(target) : new File(real), text, inc);
      last = m.end();
    }
    text.append(content.substring(last));
    // end and text are set only after the nested includes were appended, so this include's range
    // spans theirs too.
    inc.end = text.length();
    inc.text = text;
    return inc;
  }

  public JSPStaticInclude getMappedStaticInclude()
  {
    return mappedStaticInclude;
  }

  /**
   * The servlet source for the page's text; fills lineMap (generated line to page position).
   */
  private String translate(String jsp) throws JSPCompilationException
  {
    StringBuffer declarations = new StringBuffer();
    StringBuffer body = new StringBuffer();
    List positions = new ArrayList();
    String contentType = "text/html";
    String imports = "";
    List importNames = new ArrayList();
    boolean session = true;
    boolean errorPage = false;
    String onError = null;
    // the tag libraries by prefix, and the elements open at pos: name, the code that closes it and its tag handler's variable
    Map libraries = new HashMap();
    // Finds the next scriptlet, directive or comment opener, or a jsp: start or end tag; each
    // taglib directive widens it with its prefix.
    Pattern actions = Pattern.compile("<%|</?jsp:");
    // A stack of triples, one per open element: its name, the code that closes it, and its tag
    // handler variable or null.
    List open = new ArrayList();
    int tags = 0;
    int pos = 0;
    while (pos < jsp.length())
    {
      Matcher action = actions.matcher(jsp);
      int next = action.find(pos) ? action.start() : jsp.length();
      // Template text up to the next action is written out as one string literal.
      if (next > pos)
      {
        mark(body, positions, pos);
        body.append("out.write(").append(literal(jsp.substring(pos, next))).append(");\n");
        pos = next;
        continue;
      }
      if (jsp.startsWith("<%--", pos))
      {
        // Comments produce no code; the +4 skips over "--%>".
        pos = end(jsp, pos, "--%>") + 4;
        continue;
      }
      if (jsp.startsWith("<%", pos))
      {
        int close = end(jsp, pos, "%>");
        String code = jsp.substring(pos + 2, close);
        mark(body, positions, pos);
        if (code.startsWith("@"))
        {
          Map a = attributes(code);
          // The directive name is the first word after "@", e.g. "page" in "@ page
          // import=\"a.B\"".
          String directive = code.substring(1).trim().split("\\s")[0];
          if (directive.equals("page"))
          {
            if (a.containsKey("contentType"))
              contentType = (String) a.get("contentType");
            if (a.containsKey("import"))
            {
              // An import such as "a.B, c.D" becomes two import lines, and importNames gets "a.B"
              // and "c.D" for resolving bean classes.
              imports += "import " + ((String) a.get("import")).replaceAll("\\s*,\\s*", ";\nimport ") + ";\n";
              importNames.addAll(Arrays.asList(((String) a.get("import")).trim().split("\\s*,\\s*")));
            }
            session = !"false".equals(a.get("session"));
            errorPage |= "true".equals(a.get("isErrorPage"));
            if (a.containsKey("errorPage"))
              onError = (String) a.get("errorPage");
          }
          else if (directive.equals("taglib"))
          {
            try
            {
              String uri = (String) a.get("uri");
              TagLibraryArchive declared = application.getDeclaredTagLibrary(uri);
              // A library declared for the uri takes precedence over one looked up relative to
              // this page.
              libraries.put(a.get("prefix"), declared != null ? declared : application.getTagLibContext(requestURI, uri));
            }
            catch (InstantiationException e)
            {
              throw new JSPCompilationException(e.getMessage(), this, pos);
            }
            // Rebuilt so elements with the new prefix are taken as actions instead of template
            // text.
            actions = Pattern.compile("<%|</?(jsp|" + String.join("|", (Iterable) libraries.keySet()) + "):");
          }
          else
            throw new JSPCompilationException("Unknown directive " + directive, this, pos);
        }
        else if (code.startsWith("!"))
        {
          mark(declarations, positions, -1);
          declarations.append(code.substring(1)).append('\n');
        }
        else if (code.startsWith("="))
          body.append("out.print(").append(code.substring(1).trim()).append(");\n");
        else
          body.append(code).append('\n');
        // close is the index of "%>", so the scan resumes right after it.
        pos = close + 2;
        continue;
      }
      if (jsp.startsWith("<jsp:include", pos) || jsp.startsWith("<jsp:forward", pos))
      {
        int close = tagEnd(jsp, pos);
        String tag = jsp.substring(pos, close + 1);
        String params = "";
        if (!tag.endsWith("/>"))
        {
          // For an element with a body, the end tag is searched after the start tag's '>'; both
          // end tags are 14 characters long, so their '>' is at endTag + 13.
          int endTag = end(jsp, close, "</jsp:" + (tag.startsWith("<jsp:include") ? "include>" : "forward>"));
          params = jsp.substring(close + 1, endTag);
          close = endTag + 13;
        }
        String target = (String) attributes(tag).get("page");
        if (target == null)
          throw new JSPCompilationException("jsp action without page attribute", this, pos);
        mark(body, positions, pos);
        // The generated code sits in its own block so _url, _p and _q can be declared again by the
        // next include or forward.
        body.append("{ String _url = ").append(expression(target)).append(", _p = \"\";\n");
        // each jsp:param goes into the query string of the target, before its own query, in the encoding its parameters are read in
        String encoding = literal(application.getDefaultCharSet() == null ? HttpApplication.DEFAULT_CHARSET_ENCODING : application.getDefaultCharSet());
        for (Matcher m = Pattern.compile("(?s)<jsp:param\\s(?:" + VALUE + "|[^>\"'])*>").matcher(params); m.find();)
        {
          Map a = attributes(m.group());
          // _p collects "&name=value" pairs, each value URL-encoded in the request's character
          // encoding when it has one, else in the application's.
          body.append("_p += \"&\" + ").append(literal(a.get("name") + "="))
            .append(" + java.net.URLEncoder.encode(String.valueOf(").append(expression((String) a.get("value")))
            .append("), request.getCharacterEncoding() != null ? request.getCharacterEncoding() : ").append(encoding).append(");\n");
        }
        // Params go first: "x.jsp?a=1" with _p "&b=2" becomes "x.jsp?b=2&a=1", and "x.jsp" becomes
        // "x.jsp?b=2"; substring(1) drops the leading '&'.
        body.append("int _q = _url.indexOf('?');\nif (_p.length() > 0) _url = _q < 0 ? _url + \"?\" + _p.substring(1) : _url.substring(0, _q + 1) + _p.substring(1) + \"&\" + _url.substring(_q + 1);\n");
        // The if (true) around forward and return keeps the statements generated after it from
        // being unreachable code, which javac rejects; useBean's throw uses the same device.
        if (tag.startsWith("<jsp:include"))
          body.append("pageContext.include(_url); }\n");
        else
          body.append("if (true) { request.getRequestDispatcher(_url).forward(request, response); return; } }\n");
        pos = close + 1;
        continue;
      }
      int start = pos;
      pos = tagEnd(jsp, pos) + 1;
      String tag = jsp.substring(start, pos);
      Map a = attributes(tag);
      // The element name without "<" or "</", e.g. "c:out" from "<c:out value='x'/>".
      String name = tag.substring(tag.startsWith("</") ? 2 : 1).split("[\\s/>]")[0];
      mark(body, positions, start);
      if (tag.startsWith("</"))
      {
        // The innermost open element's name is the first item of the last triple, three from the
        // end.
        if (open.isEmpty() || !open.get(open.size() - 3).equals(name))
          throw new JSPCompilationException("Unexpected " + tag, this, start);
        // Pops the triple from its end: the handler variable, then the closing code, which is
        // emitted, then the name.
        open.remove(open.size() - 1);
        body.append(open.remove(open.size() - 1));
        open.remove(open.size() - 1);
        continue;
      }
      String closing;
      String handler = null;
      // Every name here contains ':' because the actions pattern only matches prefixed elements;
      // the library is null for the jsp prefix unless a taglib declared it.
      TagLibraryArchive library = (TagLibraryArchive) libraries.get(name.substring(0, name.indexOf(':')));
      if (name.equals("jsp:useBean"))
      {
        String id = (String) a.get("id");
        String type = (String) (a.containsKey("type") ? a.get("type") : a.get("class"));
        // type falls back to class; importNames lets the application resolve unqualified class
        // names through the page's imports.
        JSPBeanInfo bean = application.getBean((String) a.get("class"), type, importNames);
        if (bean == null)
          throw new JSPCompilationException("Bean class not found: " + type, this, start);
        if (beans == null)
          beans = new ArrayList();
        beans.add(bean);
        type = bean.type.getCanonicalName();
        int scope = JSPPageContext.scope((String) a.get("scope"));
        // A bean found in its scope is reused; otherwise one is created when class is given, or a
        // ServletException is thrown when only type is. The body of a non-empty jsp:useBean lands
        // inside this if, so it runs only for a new bean.
        body.append(type).append(' ').append(id).append(" = (").append(type).append(") pageContext.getAttribute(").append(literal(id))
          .append(", ").append(scope).append(");\nif (").append(id).append(" == null) {\n").append(id)
          .append(a.containsKey("class") ? " = new " + bean.implementationType.getCanonicalName() + "();\n" : " = null; if (true) throw new ServletException(\"No bean " + id + "\");\n")
          .append("pageContext.setAttribute(").append(literal(id)).append(", ").append(id).append(", ").append(scope).append(");\n");
        closing = "}\n";
      }
      else if (name.equals("jsp:setProperty"))
      {
        String bean = "pageContext.findAttribute(" + literal((String) a.get("name")) + ")";
        String property = (String) a.get("property");
        // With value, that value is set; otherwise the request parameter named by param, or by the
        // property itself, is copied.
        if (a.containsKey("value"))
          body.append("JSPPageContext.setProperty(").append(bean).append(", ").append(literal(property)).append(", ").append(expression((String) a.get("value"))).append(");\n");
        else
          body.append("JSPPageContext.setProperties(").append(bean).append(", request, ").append(literal(property)).append(", ")
            .append(literal((String) (a.containsKey("param") ? a.get("param") : property))).append(");\n");
        closing = "";
      }
      else if (name.equals("jsp:getProperty"))
      {
        body.append("out.print(JSPPageContext.getProperty(pageContext.findAttribute(").append(literal((String) a.get("name")))
          .append("), ").append(literal((String) a.get("property"))).append("));\n");
        closing = "";
      }
      else if (library != null && library.getTagClass(name.substring(name.indexOf(':') + 1)) != null)
      {
        // a tag handler: its page context, parent and attributes, then its body evaluated as its Tag, IterationTag or BodyTag methods say
        handler = "_tag" + (tags++);
        String parent = "null";
        // The parent is the innermost open tag handler: later triples are deeper, so the last
        // non-null handler wins.
        for (int i = 2; i < open.size(); i += 3)
          if (open.get(i) != null)
            parent = (String) open.get(i);
        String t = "javax.servlet.jsp.tagext.";
        // A '$' in the tag class name, as in a nested class's binary name, becomes '.' so the name
        // is valid in source.
        body.append("{ ").append(t).append("Tag ").append(handler).append(" = new ")
          .append(library.getTagClass(name.substring(name.indexOf(':') + 1)).replace('$', '.')).append("();\n")
          .append(handler).append(".setPageContext(pageContext);\n").append(handler).append(".setParent(").append(parent).append(");\n");
        for (Iterator it = a.entrySet().iterator(); it.hasNext();)
        {
          Map.Entry e = (Map.Entry) it.next();
          body.append("JSPPageContext.setProperty(").append(handler).append(", ").append(literal((String) e.getKey())).append(", ")
            .append(expression((String) e.getValue())).append(");\n");
        }
        body.append("int ").append(handler).append("eval = ").append(handler).append(".doStartTag();\n");
        // doEndTag, release and the SKIP_PAGE return run at the end tag, or straight after
        // doStartTag for an empty element.
        closing = "int " + handler + "end = " + handler + ".doEndTag();\n" + handler + ".release();\nif (" + handler + "end == " + t + "Tag.SKIP_PAGE) return;\n}\n";
        if (!tag.endsWith("/>"))
        {
          // EVAL_BODY_BUFFERED redirects out into a pushed BodyContent before the body; the
          // do-while repeats the body while an IterationTag's doAfterBody returns EVAL_BODY_AGAIN,
          // and popBody then restores out.
          body.append("if (").append(handler).append("eval != ").append(t).append("Tag.SKIP_BODY) {\nif (").append(handler).append("eval == ")
            .append(t).append("BodyTag.EVAL_BODY_BUFFERED) {\nout = pageContext.pushBody();\n((").append(t).append("BodyTag) ").append(handler)
            .append(").setBodyContent((").append(t).append("BodyContent) out);\n((").append(t).append("BodyTag) ").append(handler).append(").doInitBody();\n}\ndo {\n");
          closing = "} while (" + handler + " instanceof " + t + "IterationTag && ((" + t + "IterationTag) " + handler + ").doAfterBody() == "
            + t + "IterationTag.EVAL_BODY_AGAIN);\nif (" + handler + "eval == " + t + "BodyTag.EVAL_BODY_BUFFERED)\nout = pageContext.popBody();\n}\n" + closing;
        }
      }
      else
        throw new JSPCompilationException("Unsupported JSP action " + tag, this, start);
      // Self-closing elements close at once; others stay on the stack until their end tag.
      if (tag.endsWith("/>"))
        body.append(closing);
      else
      {
        open.add(name);
        open.add(closing);
        open.add(handler);
      }
    }
    // An element left on the stack is reported at the end of the text.
    if (!open.isEmpty())
      throw new JSPCompilationException("Missing </" + open.get(open.size() - 3) + ">", this, jsp.length());
    StringBuffer java = new StringBuffer();
    java.append("import java.io.*;\nimport java.util.*;\nimport javax.servlet.*;\nimport javax.servlet.http.*;\nimport javax.servlet.jsp.*;\n");
    java.append("import com.dorbevel.server.http.JSPPageContext;\n").append(imports);
    java.append("public final class ").append(pageClassName).append(" extends HttpServlet {\n");
    // lines counts newlines, so this is the 1-based line of the first declaration, e.g. 8 with no
    // page imports: five default imports, the JSPPageContext import and the class line come before
    // it.
    int declarationsLine = lines(java) + 1;
    java.append(declarations);
    java.append("protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {\n");
    java.append("response.setContentType(").append(literal(contentType)).append(");\n");
    java.append("ServletContext application = getServletContext();\nServletConfig config = getServletConfig();\nObject page = this;\n");
    java.append(session ? "HttpSession session = request.getSession(true);\n" : "");
    java.append(errorPage ? "Throwable exception = (Throwable) request.getAttribute(\"javax.servlet.error.exception\");\n" : "");
    java.append("PageContext pageContext = new JSPPageContext();\npageContext.initialize(this, request, response, ")
      .append(onError == null ? "null" : literal(onError)).append(", ").append(session).append(", 0, true);\nJspWriter out = pageContext.getOut();\n");
    // an exception goes to the page's error page, which finds it as the error exception
    java.append("try {\n");
    // The same count for the first body line; the line counts recorded by mark are offsets from
    // it.
    int bodyLine = lines(java) + 1;
    java.append(body);
    java.append("} catch (Throwable t) {\npageContext.handlePageException(t);\n}\n");
    java.append("}\n}\n");

    // each mark gives the page position of the body lines from its line on, up to the next mark
    lineMap = new int[lines(java) + 2];
    Arrays.fill(lineMap, -1);
    int declarationLines = lines(declarations);
    for (int i = 0; i < positions.size(); i += 2)
    {
      int p = ((Integer) positions.get(i)).intValue();
      int l = ((Integer) positions.get(i + 1)).intValue();
      if (p >= 0)
        for (int x = bodyLine + l; x < lineMap.length; x++)
          lineMap[x] = p;
    }
    // Declaration lines have no recorded positions and all map to the start of the text.
    for (int x = declarationsLine; x < declarationsLine + declarationLines && x < lineMap.length; x++)
      lineMap[x] = 0;
    return java.toString();
  }

  /**
   * Records the pair (text position, lines already in b); a negative position records nothing.
   */
  private static void mark(StringBuffer b, List positions, int pos)
  {
    if (pos < 0)
      return;
    positions.add(Integer.valueOf(pos));
    positions.add(Integer.valueOf(lines(b)));
  }

  private static int lines(CharSequence s)
  {
    int n = 0;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == '\n')
        n++;
    return n;
  }

  private int end(String jsp, int from, String token) throws JSPCompilationException
  {
    // Searching from from + 1 lets from point at a start tag's '>' or at an opener without
    // matching there.
    int i = jsp.indexOf(token, from + 1);
    if (i < 0)
      throw new JSPCompilationException("Missing " + token, this, from);
    return i;
  }

  /** The position of the '>' ending the element at from, outside its quoted attribute values (read as ATTRIBUTE reads them). */
  private int tagEnd(String jsp, int from) throws JSPCompilationException
  {
    Matcher value = QUOTED.matcher(jsp);
    for (int i = from; i < jsp.length(); i++)
    {
      char c = jsp.charAt(i);
      if (c == '>')
        return i;
      if (c == '"' || c == '\'')
      {
        // A quote that does not begin a complete quoted value leaves the element unterminated.
        // Otherwise the scan jumps past the value, so a '>' inside e.g. page="<%= a > b %>" is
        // skipped.
        if (!value.region(i, jsp.length()).lookingAt())
          break;
        // value.end() is one past the closing quote; the loop's i++ lands there.
        i = value.end() - 1;
      }
    }
    throw new JSPCompilationException("Missing >", this, from);
  }

  private static Map attributes(String s)
  {
    Map a = new HashMap();
    for (Matcher m = ATTRIBUTE.matcher(s); m.find();)
      a.put(m.group(1), m.group(3).replaceAll("\\\\([\"'\\\\])", "$1"));
    return a;
  }

  /** The Java expression of an attribute value: a request-time <%= %> expression or a string literal. */
  private static String expression(String value)
  {
    // Strips "<%=" and the trailing "%>", e.g. "<%= x %>" gives " x "; any other value becomes a
    // string literal.
    return value.startsWith("<%=") ? value.substring(3, value.length() - 2) : literal(value);
  }

  private static String literal(String s)
  {
    StringBuffer b = new StringBuffer("\"");
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '"' || c == '\\')
        b.append('\\').append(c);
      else if (c == '\n')
        b.append("\\n");
      else if (c == '\r')
        b.append("\\r");
      else if (c < 32 || c > 126)
        b.append(String.format("\\u%04x", Integer.valueOf(c)));
      else
        b.append(c);
    }
    return b.append('"').toString();
  }

  private void compileSource(final String source) throws JSPCompilationException, ServletException
  {
    List sources = new ArrayList();
    sources.add(new Compilable()
    {
      public String getName()
      {
        return pageClassName;
      }

      public ByteString getSource()
      {
        return new ByteString(source.getBytes(Charset.forName("UTF-8")));
      }
    });
    Map properties = new HashMap();
    properties.put("classpath", application.getClasspath() == null ? "" : application.getClasspath());
    properties.put("classLoader", application.getClassLoader());
    properties.put("wrapperPath", new File(application.config.getTemporaryDirectory(), "jsp").getAbsolutePath());
    try
    {
      Collection compiled = application.getCompiler().compile(sources, properties);
      // Every CompiledObject the compiler returns is kept by name, so getInstance can define each
      // class the page class refers to.
      classData = new HashMap();
      for (Iterator it = compiled.iterator(); it.hasNext();)
      {
        CompiledObject o = (CompiledObject) it.next();
        classData.put(o.getName(), o.getData());
      }
    }
    catch (CompilationException e)
    {
      // The first ":<digits>:" in the message is taken as the generated line, e.g. "X.java:42:
      // error" gives 42. lineMap turns that line into a text position, or -1 when it is out of
      // range or unmapped.
      Matcher m = Pattern.compile(":(\\d+):").matcher(e.getMessage());
      int line = m.find() ? Integer.parseInt(m.group(1)) : -1;
      throw new JSPCompilationException(e.getMessage(), this, line > 0 && line < lineMap.length ? lineMap[line] : -1);
    }
    catch (InstantiationException | IOException e)
    {
      throw new ServletException("No compiler for JSP pages: " + e.getMessage());
    }
  }

  /**
   * Makes the servlet instance from the compiled classes.
   */
  public void getInstance(HttpApplication application) throws ServletException
  {
    this.application = application;
    final Map data = classData;
    // A new loader per call, with the application's loader as parent; loadClass asks the parent
    // first, so only names the parent lacks reach findClass and the compiled bytes.
    ClassLoader loader = new ClassLoader(application.getClassLoader())
    {
      protected Class findClass(String name) throws ClassNotFoundException
      {
        byte[] b = (byte[]) data.get(name);
        if (b == null)
          throw new ClassNotFoundException(name);
        return defineClass(name, b, 0, b.length);
      }
    };
    try
    {
      // The generated class declares no constructor, so the default no-argument one exists.
      instance = (Servlet) loader.loadClass(pageClassName).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new ServletException("Error loading JSP page " + requestURI + ": " + e, e);
    }
  }

  /**
   * False when the page or a file it includes changed since it was compiled.
   */
  public boolean isUpToDate()
  {
    // The page and each static include count. A date that differs in either direction makes the
    // page stale, and so does a deleted file, whose lastModified is 0.
    for (int i = 0; i < files.size(); i++)
      if (((File) files.get(i)).lastModified() != ((Long) fileDates.get(i)).longValue())
        return false;
    return true;
  }

  /**
   * True when a bean class the page uses changed; the beans are then forgotten.
   */
  public boolean flushBeans()
  {
    if (beans == null)
      return false;
    for (int i = 0; i < beans.size(); i++)
    {
      JSPBeanInfo bean = (JSPBeanInfo) beans.get(i);
      // A change to either the class file or the source file counts; a null file is not checked.
      if ((bean.file != null && bean.file.lastModified() != bean.lastModified)
          || (bean.sourceFile != null && bean.sourceFile.lastModified() != bean.sourceLastModified))
      {
        beans = null;
        return true;
      }
    }
    return false;
  }

  /**
   * The line of the page (counted in the page with its static includes) that produced the given
   * line of the generated servlet, or -1.
   */
  public int getJSPLine(int javaLine)
  {
    // javaLine is the 1-based generated line, the same numbering used to build lineMap.
    if (lineMap == null || javaLine < 0 || javaLine >= lineMap.length || lineMap[javaLine] < 0)
      return -1;
    // The position is resolved through the include that covers it, which gives its line number.
    JSPStaticInclude inc = mappedStaticInclude.getInclude(lineMap[javaLine]);
    return inc.getLineNumber(lineMap[javaLine]);
  }
}
