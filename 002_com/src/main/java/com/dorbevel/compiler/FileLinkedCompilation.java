package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A compiler that works on files: the sources are written below the wrapper code directory
 * (system property WrapperCodeDir, else application-deployments in the working directory) plus
 * the "wrapperPath" property (or in it, when absolute), compiled there, and the class files read back. The sources are
 * removed afterwards unless the system property KeepWrapperCode is true.
 */
public abstract class FileLinkedCompilation implements LinkedCompiler
{
  /**
   * Read once when the class loads; later changes to the property are not seen.
   */
  public static final String WRAPPER_CODE_DIR = System.getProperty("WrapperCodeDir");
  private static final boolean KEEP_SOURCES = Boolean.getBoolean("KeepWrapperCode");
  private SpecialCompilation callback;

  /**
   * Compiles the source files into directory; classpath is the path the sources compile against.
   */
  protected abstract void compileFiles(List sources, String classpath, File directory, Map properties) throws CompilationException;

  public Collection compile(List compilables, Map properties) throws CompilationException
  {
    String wrapperPath = (String)properties.get("wrapperPath");
    // Example: wrapperPath "app1" with no WrapperCodeDir resolves to <working
    // dir>/application-deployments/app1.
    File directory = wrapperPath != null && new File(wrapperPath).isAbsolute() ? new File(wrapperPath)
      : new File(WRAPPER_CODE_DIR != null ? WRAPPER_CODE_DIR : "application-deployments", wrapperPath == null ? "" : wrapperPath).getAbsoluteFile();
    List sources = new ArrayList();
    try
    {
      for (int i = 0; i < compilables.size(); i++)
      {
        Compilable compilable = (Compilable)compilables.get(i);
        // The package becomes directories: "a.b.C" is written to a/b/C.java.
        File file = new File(directory, compilable.getName().replace('.', File.separatorChar) + ".java");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try
        {
          ByteString source = compilable.getSource();
          out.write(source.data, source.offset, source.length);
        }
        finally
        {
          out.close();
        }
        sources.add(file);
      }
    }
    catch (IOException e)
    {
      throw new CompilationException("Error writing source to " + directory + ": " + e.getMessage());
    }
    // In generate mode the sources are kept, and their files are returned instead of
    // CompiledObjects.
    if ("generate".equals(properties.get("deploy.batch")))
      return sources;

    String classpath = (String)properties.get("classpath");
    // The output directory comes first, so the generated classes compile against each other.
    String path = directory.getPath() + (classpath == null || classpath.length() == 0 ? "" : File.pathSeparator + classpath);
    try
    {
      // With no sources the compile is skipped, but the callback still runs.
      if (!sources.isEmpty())
        compileFiles(sources, path, directory, properties);
      if (callback != null)
        callback.generateAnySpecialClasses();
    }
    finally
    {
      // Runs even when the compile fails. Only sources are removed; class files stay for the
      // CompiledObjects.
      for (int i = 0; !KEEP_SOURCES && i < sources.size(); i++)
        ((File)sources.get(i)).delete();
    }

    List binaries = new ArrayList();
    for (int i = 0; i < compilables.size(); i++)
    {
      String name = ((Compilable)compilables.get(i)).getName();
      File classFile = new File(directory, name.replace('.', File.separatorChar) + ".class");
      // Every compilable must yield a class file of its own name.
      if (!classFile.exists())
        throw new CompilationException("Compiler produced no " + classFile);
      binaries.add(new CompiledObject(name, classFile));
      // Strips ".class" (6 chars). A sibling "C$1.class" of "a.b.C" becomes "a.b.C$1".
      String simpleName = classFile.getName().substring(0, classFile.getName().length() - 6);
      File[] siblings = classFile.getParentFile().listFiles();
      for (int k = 0; k < siblings.length; k++)
      {
        String sibling = siblings[k].getName();
        if (sibling.startsWith(simpleName + "$") && sibling.endsWith(".class"))
          binaries.add(new CompiledObject(name + sibling.substring(simpleName.length(), sibling.length() - 6), siblings[k]));
      }
    }
    return binaries;
  }

  public void setCallback(SpecialCompilation callback)
  {
    this.callback = callback;
  }

  public void reset()
  {
    // Dropping the callback stops later compiles from running it.
    callback = null;
  }

  /**
   * The compile runs through javax.tools or in a separate process, neither of which can end the
   * server, so no security layer is put around it.
   */
  public boolean needsSecurityManager()
  {
    return false;
  }
}
