/*
 * Compiles by running an external compiler executable, as a javac-style command line made of -d,
 * the class path, options and the source files. checkIfValid looks for the executable before use.
 * compileFiles collects the combined console output and turns a non-zero exit status into a
 * CompilationException carrying that output.
 */
package com.dorbevel.compiler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Compiles by running a compiler executable (javac command-line form: -d, -classpath, source
 * files), the one named by the compiler element of server.xml. Its own classpath setting is
 * added to the class path of every compile.
 */
public class NativeFileLinkedCompiler extends FileLinkedCompilation
{
  private final String executable;
  private final String classpath;
  private final List options = new ArrayList();

  public NativeFileLinkedCompiler(String executable, String classpath)
  {
    this.executable = executable;
    this.classpath = classpath;
  }

  /**
   * Extra command-line options, separated by white space.
   */
  void addOptions(String text)
  {
    for (StringTokenizer tokens = new StringTokenizer(text); tokens.hasMoreTokens();)
      options.add(tokens.nextToken());
  }

  /**
   * The executable must be an existing file, or a name found on the PATH.
   */
  public void checkIfValid() throws InstantiationException
  {
    if (new File(executable).isFile())
      return;
    // A name containing a separator is only taken as a path; a bare name is searched on PATH.
    if (executable.indexOf('/') < 0 && executable.indexOf(File.separatorChar) < 0)
    {
      String path = System.getenv("PATH");
      for (StringTokenizer dirs = new StringTokenizer(path == null ? "" : path, File.pathSeparator); dirs.hasMoreTokens();)
      {
        String dir = dirs.nextToken();
        // Each PATH entry is tried with the name as given and with ".exe" added.
        if (new File(dir, executable).isFile() || new File(dir, executable + ".exe").isFile())
          return;
      }
    }
    throw new InstantiationException("Java compiler executable not found: " + executable);
  }

  protected void compileFiles(List sources, String path, File directory, Map properties) throws CompilationException
  {
    List command = new ArrayList();
    command.add(executable);
    command.add("-d");
    command.add(directory.getPath());
    command.add("-classpath");
    // This compiler's own classpath setting goes after the path passed in.
    command.add(classpath == null ? path : path + File.pathSeparator + classpath);
    // Only turning debug information off is passed here; a -g must come from the options.
    if (Boolean.FALSE.equals(properties.get("debugInfo")))
      command.add("-g:none");
    command.addAll(options);
    for (int i = 0; i < sources.size(); i++)
      command.add(((File)sources.get(i)).getPath());
    try
    {
      // Standard error is merged into standard output, so one stream holds all messages. Input is
      // closed so the compiler cannot wait on it.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      process.getOutputStream().close();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      InputStream in = process.getInputStream();
      byte[] buffer = new byte[4096];
      // The output is read to its end before waitFor, so the compiler does not block on a full
      // output pipe.
      for (int n; (n = in.read(buffer)) > 0;)
        output.write(buffer, 0, n);
      int status = process.waitFor();
      if (status != 0)
        throw new CompilationException("Compilation with " + executable + " failed (exit " + status + "):\n" + output);
    }
    catch (IOException e)
    {
      throw new CompilationException("Unable to run " + executable + ": " + e.getMessage());
    }
    catch (InterruptedException e)
    {
      throw new CompilationException("Interrupted while running " + executable);
    }
  }
}
