/*
 * Compiles the written source files inside this process with a javax.tools compiler. compileFiles
 * first checks that a compiler exists, then builds the class path and a javac-style argument list,
 * and runs one compile task over all the sources. The compiler's messages are collected into the
 * exception when the task reports failure.
 */
package com.dorbevel.compiler;

import com.dorbevel.util.ConfigUtils;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles in this process through a javax.tools compiler (the JDK's javac unless another is
 * given). The class path is the given one, the file URLs of the library loaders and this
 * process's class path.
 */
public class Javac extends FileLinkedCompilation
{
  private final ClassLoader libraryLoader;
  private final JavaCompiler tool;
  private String encoding;
  private String options = "";
  /**
   * Until configure is called, debug information is on and no extra options are added.
   */
  private boolean debug = true;

  public Javac(ClassLoader libraryLoader)
  {
    this(libraryLoader, ToolProvider.getSystemJavaCompiler());
  }

  Javac(ClassLoader libraryLoader, JavaCompiler tool)
  {
    this.libraryLoader = libraryLoader;
    this.tool = tool;
  }

  /**
   * Null options become an empty string, which compileFiles then tokenizes into no arguments.
   */
  void configure(String encoding, String options, boolean debug)
  {
    this.encoding = encoding;
    this.options = options == null ? "" : options;
    this.debug = debug;
  }

  public void checkIfValid() throws InstantiationException
  {
    if (tool == null)
      throw new InstantiationException("No in-process Java compiler: the server must run on a JDK, not a JRE");
  }

  /**
   * Walks from the given loader up through its parents. It appends the file URLs of each
   * URLClassLoader it meets and skips loaders of any other kind. A null loader adds nothing.
   */
  private void addLoaderPath(ClassLoader loader, StringBuffer path)
  {
    for (; loader != null; loader = loader.getParent())
    {
      if (!(loader instanceof URLClassLoader)) continue;
      URL[] urls = ((URLClassLoader)loader).getURLs();
      for (int i = 0; i < urls.length; i++)
        if (urls[i].getProtocol().equals("file"))
          path.append(File.pathSeparatorChar).append(ConfigUtils.toFile(urls[i]).getPath());
    }
  }

  protected void compileFiles(List sources, String classpath, File directory, Map properties) throws CompilationException
  {
    try
    {
      checkIfValid();
    }
    catch (InstantiationException e)
    {
      throw new CompilationException(e.getMessage());
    }
    // Order of the class path: the given path, then the request's class loader chain, then the
    // library loaders, then this process's class path.
    StringBuffer path = new StringBuffer(classpath);
    Object loader = properties.get("classLoader");
    addLoaderPath(loader instanceof ClassLoader ? (ClassLoader)loader : null, path);
    addLoaderPath(libraryLoader, path);
    path.append(File.pathSeparatorChar).append(System.getProperty("java.class.path"));

    List arguments = new ArrayList(Arrays.asList(new String[] { "-d", directory.getPath(), "-classpath", path.toString(), "-nowarn" }));
    // Debug information is emitted only when it is configured and the request's debugInfo property
    // is not Boolean.FALSE.
    arguments.add(debug && !Boolean.FALSE.equals(properties.get("debugInfo")) ? "-g" : "-g:none");
    // the generated sources are written as UTF-8
    arguments.addAll(Arrays.asList(new String[] { "-encoding", encoding != null ? encoding : "UTF-8" }));
    // Configured options are split on white space and come after the fixed arguments.
    for (StringTokenizer tokens = new StringTokenizer(options); tokens.hasMoreTokens();)
      arguments.add(tokens.nextToken());

    StringWriter messages = new StringWriter();
    StandardJavaFileManager files = tool.getStandardFileManager(null, null, null);
    try
    {
      // Diagnostics go to the messages writer, and call reports whether the whole task succeeded.
      boolean ok = tool.getTask(messages, files, null, arguments, null, files.getJavaFileObjectsFromFiles(sources)).call().booleanValue();
      if (!ok)
        throw new CompilationException("Compilation failed:\n" + messages);
    }
    finally
    {
      // The file manager is closed even when compiling fails; an error while closing is dropped so
      // it does not hide the compile result.
      try
      {
        files.close();
      }
      catch (java.io.IOException e)
      {
      }
    }
  }
}
