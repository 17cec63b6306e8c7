package com.dorbevel.compiler;

import java.io.File;
import java.util.Iterator;
import java.util.ServiceLoader;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * The process-wide java-compiler settings of server.xml (name, in-process, bindir, extdirs,
 * encoding, debug, options) and the compiler made from them. An in-process compiler is a
 * javax.tools compiler: javac is the JDK's, another name selects the javax.tools compiler on the
 * library class path whose class name contains it. An out-of-process one is the executable
 * bindir/name.
 */
public class CompilerFactory
{
  private static final String DEFAULT_OPTIONS = "-nowarn";
  /**
   * One instance for the whole process, holding the settings read from server.xml.
   */
  private static final CompilerFactory INSTANCE = new CompilerFactory();
  private String name;
  private boolean inProcess = true;
  private String dir;
  private String ext;
  private String encoding;
  private boolean debug;
  private String options;

  public static CompilerFactory instance()
  {
    return INSTANCE;
  }

  public boolean isConfigured()
  {
    // The name is the only required setting; create fails without it.
    return name != null;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public boolean isJavac()
  {
    // Compared case-insensitively, so "JavaC" counts too.
    return "javac".equalsIgnoreCase(name);
  }

  public boolean isInProcess()
  {
    return inProcess;
  }

  /**
   * "false" runs the compiler as a separate process; anything else, or no value, in process.
   */
  public void setInProcess(String inProcess)
  {
    this.inProcess = !"false".equalsIgnoreCase(inProcess);
  }

  public String getDir()
  {
    return dir;
  }

  public void setDir(String dir)
  {
    this.dir = dir;
  }

  public String getExt()
  {
    return ext;
  }

  public void setExt(String ext)
  {
    this.ext = ext;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public boolean isDebug()
  {
    return debug;
  }

  public void setDebug(String debug)
  {
    // Only "true", in any case, enables debug; null and other values disable it.
    this.debug = "true".equalsIgnoreCase(debug);
  }

  public String getOptions()
  {
    return options;
  }

  /**
   * No value means the default options.
   */
  public void setOptions(String options)
  {
    // Until this is called, options is null; after a call with null, isOptionsDefault is true.
    this.options = options == null ? DEFAULT_OPTIONS : options;
  }

  public boolean isOptionsDefault()
  {
    return DEFAULT_OPTIONS.equals(options);
  }

  public LinkedCompiler create(ClassLoader libraryLoader) throws InstantiationException
  {
    if (!isConfigured())
      throw new InstantiationException("No java-compiler configured");
    if (inProcess)
    {
      // For javac the library loader is not searched; the running JDK's compiler is used, which is
      // null on a JRE.
      JavaCompiler tool = isJavac() ? ToolProvider.getSystemJavaCompiler() : findTool(libraryLoader);
      if (tool == null)
        throw new InstantiationException("In-process compiler '" + name + "' not found in the library class path");
      Javac javac = new Javac(libraryLoader, tool);
      // Encoding and debug go to configure separately; only extdirs is appended to the option
      // text.
      String all = options == null ? "" : options;
      if (ext != null)
        all += " -extdirs " + ext;
      javac.configure(encoding, all, debug);
      return javac;
    }
    // Without a bindir, the bare name is run and looked up on the PATH.
    NativeFileLinkedCompiler compiler = new NativeFileLinkedCompiler(dir == null ? name : new File(dir, name).getPath(), null);
    // Example: options "-nowarn", encoding "UTF-8" and debug on give "-nowarn -encoding UTF-8 -g",
    // split on white space by addOptions.
    compiler.addOptions((options == null ? "" : options) + (encoding == null ? "" : " -encoding " + encoding)
      + (ext == null ? "" : " -extdirs " + ext) + (debug ? " -g" : ""));
    return compiler;
  }

  private JavaCompiler findTool(ClassLoader loader)
  {
    for (Iterator tools = ServiceLoader.load(JavaCompiler.class, loader).iterator(); tools.hasNext();)
    {
      JavaCompiler tool = (JavaCompiler)tools.next();
      // Case-insensitive substring match; the first tool in ServiceLoader order wins.
      if (tool.getClass().getName().toLowerCase().indexOf(name.toLowerCase()) >= 0)
        return tool;
    }
    return null;
  }
}
