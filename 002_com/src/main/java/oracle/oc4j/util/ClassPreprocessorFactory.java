package oracle.oc4j.util;

import com.dorbevel.util.OC4JSecureClassLoader;

/**
 * Creates the class preprocessor of a class loader from the class named by the
 * oracle.j2ee.class.preprocessor system property; none when it is not set.
 */
public class ClassPreprocessorFactory
{
  public static ClassPreprocessor create(OC4JSecureClassLoader loader)
  {
    String name = System.getProperty("oracle.j2ee.class.preprocessor");
    // An unset property gives no preprocessor, so callers must accept null.
    if (name == null) return null;
    try
    {
      // Loaded and initialized through this class's loader, not the one passed in; the class needs
      // a public no-argument constructor.
      return (ClassPreprocessor) Class.forName(name, true, ClassPreprocessorFactory.class.getClassLoader()).newInstance();
    }
    catch (Exception e)
    {
      // Any failure, including a class that is not a ClassPreprocessor, ends up as an unchecked
      // exception for the caller.
      throw new IllegalStateException("Cannot create class preprocessor " + name + ": " + e);
    }
  }
}
