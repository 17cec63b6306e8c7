/*
 * Makes the inherited run build a CompilingLoader, which run then fills with the context, the
 * source context and the domain. When the loader looks for a class, findClass takes the first
 * location whose source context holds the matching .java file. It compiles that file if the .class
 * is missing or older, then leaves loading to the superclass. Compiling reads the source, merges
 * the classpaths, runs the LinkedCompiler with a temporary work directory, writes each returned
 * class file and deletes the work directory.
 */
package oracle.j2ee.util;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.compiler.LinkedCompiler;
import com.dorbevel.naming.ContextClassLoader;
import com.dorbevel.naming.ContextLocation;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.http.JSPPageCompilationContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ExtendedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;

/**
 * Creates a development-mode web application class loader: before a class is loaded from a
 * location, a source X.java in the location's source context that is newer than X.class (or has
 * none) is compiled with the given compiler and the classes are written to the location.
 */
public class CompilingClassLoaderAction extends ContextClassLoaderAction
{
  private final String classpath;
  private final LinkedCompiler compiler;
  private final JSPPageCompilationContext compilationContext;

  public CompilingClassLoaderAction(ClassLoader parent, Context context, Context sourceContext, ProtectionDomain domain,
                                    String classpath, ByteString[] restrictedPackages, LinkedCompiler compiler,
                                    JSPPageCompilationContext compilationContext)
  {
    super(parent, context, sourceContext, domain);
    this.classpath = classpath;
    // restrictedPackages is a package-visible field of the superclass; it is set after super(...)
    // so that the inherited run passes it to newLoader.
    this.restrictedPackages = restrictedPackages;
    this.compiler = compiler;
    this.compilationContext = compilationContext;
  }

  /**
   * Called by the inherited run; the loader is an inner class, so it reads this action's
   * classpath, compiler and compilationContext.
   */
  ContextClassLoader newLoader(ClassLoader parent, ByteString[] restrictedPackages)
  {
    return new CompilingLoader(parent, restrictedPackages);
  }

  private class CompilingLoader extends ContextClassLoader
  {
    CompilingLoader(ClassLoader parent, ByteString[] restrictedPackages)
    {
      super(parent, restrictedPackages);
    }

    protected Class findClass(String name) throws ClassNotFoundException
    {
      // Turns the binary name into a relative path, e.g. a.b.C becomes a/b/C, looked up as
      // a/b/C.java and a/b/C.class.
      String path = name.replace('.', '/');
      ContextLocation[] locations = getLocations();
      for (int i = 0; i < locations.length; i++)
      {
        // Locations without a source context have nothing to compile from.
        if (locations[i].sourceContext == null) continue;
        File source = ContextUtils.getFile(locations[i].sourceContext, path + ".java", false);
        File classes = ContextUtils.getFile(locations[i].context, false);
        // Also skipped: a source that is absent or not a regular file, or a class context that
        // maps to no File to write into.
        if (source == null || !source.isFile() || classes == null) continue;
        File classFile = new File(classes, path + ".class");
        // Compiles when the class file is missing or strictly older than the source; equal
        // timestamps count as current.
        if (!classFile.exists() || classFile.lastModified() < source.lastModified())
          compile(name, source, classes);
        // Only the first location holding the source is considered, even if later ones hold it
        // too.
        break;
      }
      // Compiled or not, the class is loaded by the superclass from the class files; a failed
      // compile has already thrown.
      return super.findClass(name);
    }

    private void compile(final String name, File source, File classes) throws ClassNotFoundException
    {
      File work = null;
      try
      {
        final ByteString code = new ByteString(Files.readAllBytes(source.toPath()));
        // Scratch directory handed to the compiler as wrapperPath and removed in the finally
        // block.
        work = Files.createTempDirectory("compile").toFile();
        Map properties = new HashMap();
        String path = compilationContext.getBeansClasspath();
        // Joins both paths when both are set, e.g. beans path /b and classpath /c give /b:/c on
        // Unix; either alone is used as it is, and both null put null.
        properties.put("classpath", classpath == null ? path : path == null ? classpath : path + File.pathSeparator + classpath);
        properties.put("classLoader", this);
        properties.put("wrapperPath", work.getPath());
        Compilable compilable = new Compilable()
        {
          public String getName()
          {
            return name;
          }

          public ByteString getSource()
          {
            return code;
          }
        };
        // Every CompiledObject the compiler returns is written under the class directory at the
        // path of its own name.
        for (Iterator it = compiler.compile(Collections.singletonList(compilable), properties).iterator(); it.hasNext();)
        {
          CompiledObject compiled = (CompiledObject)it.next();
          File target = new File(classes, compiled.getName().replace('.', '/') + ".class");
          // Creates missing package directories before the file is opened.
          target.getParentFile().mkdirs();
          OutputStream out = new FileOutputStream(target);
          try
          {
            out.write(compiled.getData());
          }
          finally
          {
            out.close();
          }
          compiled.clean();
        }
        // Runs once all class files are written and before findClass hands over to the superclass.
        flushCache();
      }
      catch (IOException e)
      {
        // Both I/O and compiler failures become ClassNotFoundException, the only checked exception
        // findClass may throw, and the cause is kept.
        throw new ClassNotFoundException("Unable to compile " + source + ": " + e.getMessage(), e);
      }
      catch (CompilationException e)
      {
        throw new ClassNotFoundException(e.getMessage(), e);
      }
      finally
      {
        try
        {
          // Cleanup failures are swallowed so they cannot replace the result or exception of the
          // compile.
          if (work != null)
            ExtendedFile.recursiveRemove(work);
        }
        catch (IOException e)
        {
        }
      }
    }
  }
}
