// Stand-in for Oc4jOjsp of the outside JSP engine: finds the compiled classes of the JSP pages
// named by jsp-file servlets (one class per page path, in a class directory, through a loader).
package oracle.jsp.oc4jojsp;

import java.io.File;

public class Oc4jOjsp
{
  private final File classDirectory;
  private final ClassLoader loader;

  public Oc4jOjsp(File classDirectory, ClassLoader loader)
  {
    this.classDirectory = classDirectory;
    this.loader = loader;
  }

  /** The class file of the compiled page at path. */
  public File getJspClassFile(Object context, String path)
  {
    return new File(classDirectory, className(path).replace('.', File.separatorChar) + ".class");
  }

  /** The compiled page class of path, loaded from the class directory. */
  public Class getJspClass(Object context, String path) throws ClassNotFoundException
  {
    return Class.forName(className(path), true, loader);
  }

  private static String className(String path)
  {
    return "_jsp" + path.replaceAll("[^A-Za-z0-9]", "_");
  }
}
