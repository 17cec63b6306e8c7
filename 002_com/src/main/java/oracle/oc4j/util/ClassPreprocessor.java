package oracle.oc4j.util;

import com.dorbevel.util.OC4JSecureClassLoader;

import java.security.ProtectionDomain;

/**
 * Transforms the bytes of a class before its loader defines it; returns the input array when it
 * changes nothing.
 */
public interface ClassPreprocessor
{
  /**
   * Only length bytes from offset belong to the class; the rest of the array is not part of it.
   */
  byte[] processClass(String name, byte[] bytes, int offset, int length, ProtectionDomain domain, OC4JSecureClassLoader loader);
}
