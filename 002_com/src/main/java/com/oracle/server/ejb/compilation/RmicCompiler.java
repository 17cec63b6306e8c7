package com.oracle.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs rmic to generate the IIOP stubs and ties of the remote homes and objects. The rmic
 * classes are taken from the named jar, beside the server's own jar, when it exists; otherwise
 * the rmic tool of the running JDK is used, or, where the JDK has none, the rmic classes on the
 * server's own class path.
 */
public class RmicCompiler
{
  private final String jar;

  public RmicCompiler(String jar)
  {
    this.jar = jar;
  }

  public void compile(String[] args) throws CompilationException
  {
    File javaHome = new File(System.getProperty("java.home"));
    File rmicJar = new File(jar);
    List command = new ArrayList();
    File jdkRmic = new File(javaHome, "bin" + File.separator + "rmic");
    // The named jar comes first; the JDK's own rmic is used only when that jar is absent.
    if (rmicJar.exists() || !jdkRmic.exists())
    {
      command.add(new File(javaHome, "bin" + File.separator + "java").getPath());
      command.add("-cp");
      // With no jar, rmic's Main class must be on the server's own class path.
      command.add(rmicJar.exists() ? rmicJar.getPath() : System.getProperty("java.class.path"));
      command.add("sun.rmi.rmic.Main");
    }
    else
      command.add(jdkRmic.getPath());
    command.addAll(Arrays.asList(args));
    try
    {
      // Errors are merged into the output so one stream holds everything rmic printed.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      InputStream in = process.getInputStream();
      byte[] buffer = new byte[4096];
      // Read to the end before waitFor, so rmic never blocks writing into a full pipe.
      for (int n; (n = in.read(buffer)) > 0; )
        output.write(buffer, 0, n);
      // A non-zero exit fails with all of rmic's output as the message.
      if (process.waitFor() != 0)
        throw new CompilationException("rmic failed: " + output);
    }
    catch (IOException e)
    {
      throw new CompilationException("Error running rmic: " + e.getMessage());
    }
    catch (InterruptedException e)
    {
      throw new CompilationException("Interrupted while running rmic");
    }
  }
}
