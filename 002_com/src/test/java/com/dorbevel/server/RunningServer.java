package com.dorbevel.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: starts the server the way the README does (ApplicationServer -config config/server.xml) in a
 * child JVM, from a copy of the shipped config/ and default-web-app/ in a temporary directory.
 */
public class RunningServer implements AutoCloseable
{
  /**
   * Under Surefire the test class path is in surefire.test.class.path; otherwise java.class.path
   * is used.
   */
  public static final String CLASS_PATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

  public final Path home;
  private final Process process;
  /**
   * The reader thread appends and notifies under this buffer's monitor, and the constructor waits
   * on it.
   */
  private final StringBuffer output = new StringBuffer();

  /** Starts the shipped configuration. */
  public RunningServer(String... extraArgs) throws Exception
  {
    this(null, extraArgs);
  }

  /** Starts the shipped configuration after setup has changed its copy (the server's home directory). */
  public RunningServer(Setup setup, String... extraArgs) throws Exception
  {
    this(new String[0], setup, extraArgs);
  }

  /** Starts it with these JVM options (such as -Dname=value) too. */
  public RunningServer(String[] options, Setup setup, String... extraArgs) throws Exception
  {
    home = Files.createTempDirectory("server");
    // Registered before anything can fail, so the shutdown hook removes the directory in every
    // case.
    homes.add(home);
    copy(Paths.get("config"), home.resolve("config"));
    copy(Paths.get("default-web-app"), home.resolve("default-web-app"));
    // Setup runs on the copy before the server starts, so it can change any config file.
    if (setup != null) setup.prepare(home);
    process = java(CLASS_PATH, home.toFile(), concat(options, new String[] { "com.dorbevel.server.ApplicationServer", "-config", "config/server.xml" }), extraArgs);
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream())))
      {
        for (String line; (line = in.readLine()) != null;)
          synchronized (output) { output.append(line).append('\n'); output.notifyAll(); }
      }
      catch (IOException e) { }
    });
    // A daemon, so a reader blocked on a live child cannot keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    // Waits at most 60 s for " initialized", waking every 500 ms, and stops early if the process
    // dies.
    long end = System.currentTimeMillis() + 60000;
    synchronized (output)
    {
      while (output.indexOf(" initialized") < 0 && process.isAlive() && System.currentTimeMillis() < end)
        output.wait(500);
    }
    // Closes the child before throwing, because the caller never gets this object to close.
    if (output.indexOf(" initialized") < 0)
    {
      close();
      throw new IllegalStateException("server did not start:\n" + output);
    }
  }

  public interface Setup
  {
    void prepare(Path home) throws Exception;
  }

  public String output()
  {
    return output.toString();
  }

  /** Starts a Java program from the test class path with the server's JVM options. */
  public static Process java(File dir, String mainClass, String... args) throws IOException
  {
    return javaOn(CLASS_PATH, dir, mainClass, args);
  }

  /** Starts a Java program from the given class path with the server's JVM options. */
  public static Process javaOn(String classPath, File dir, String mainClass, String... args) throws IOException
  {
    return java(classPath, dir, new String[] { mainClass }, args);
  }

  private static Process java(String classPath, File dir, String[] optionsAndMainClass, String... args) throws IOException
  {
    List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
      "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-cp", classPath));
    command.addAll(Arrays.asList(optionsAndMainClass));
    command.addAll(Arrays.asList(args));
    // Standard error is merged so that one reader sees all the output and the child never blocks
    // on an unread stream.
    return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
  }

  public void close() throws Exception
  {
    // A normal termination first; the forced kill comes only after 30 s.
    process.destroy();
    if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS))
      process.destroyForcibly().waitFor();
  }

  /** Compiles Java sources, given as pairs of class name and text, into dir against the test class path. */
  public static void compile(Path dir, String... namesAndSources) throws Exception
  {
    Path sources = Files.createTempDirectory("sources");
    homes.add(sources);
    // -proc:none means no annotation processors run.
    List<String> args = new ArrayList<>(Arrays.asList("-proc:none", "-d", dir.toString(), "-cp", CLASS_PATH));
    for (int i = 0; i < namesAndSources.length; i += 2)
    {
      // "t.Hello" goes to t/Hello.java, where javac expects a public class.
      Path source = sources.resolve(namesAndSources[i].replace('.', '/') + ".java");
      Files.createDirectories(source.getParent());
      Files.writeString(source, namesAndSources[i + 1]);
      args.add(source.toString());
    }
    // Null streams send the compiler's messages to standard error.
    if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
      throw new IllegalStateException("sources did not compile");
  }

  /** Removes the homes of this test run's servers when the tests' JVM ends (a test may read one after close). */
  private static final List<Path> homes = new ArrayList<>();
  static
  {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      for (Path home : homes)
        try (Stream<Path> paths = Files.walk(home))
        {
          // Reverse order deletes files before the directories that hold them.
          paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        catch (IOException e) { }
    }));
  }

  private static String[] concat(String[] a, String[] b)
  {
    String[] all = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }

  private static void copy(Path from, Path to) throws IOException
  {
    try (Stream<Path> paths = Files.walk(from))
    {
      // The walk gives a directory before its contents, so each directory exists before its files
      // are copied.
      for (Path p : (Iterable<Path>) paths::iterator)
        Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
