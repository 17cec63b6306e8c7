/*
 * Defines classes through a SecureClassLoader after optionally rewriting their bytes with class
 * preprocessors. Setup is lazy: the first defineClassEntry call runs initialize, which sets up a
 * parent loader of the same type first. It then takes a per-loader preprocessor from
 * ClassPreprocessorFactory and, when the oracle.j2ee.class.preprocessing system property is true,
 * the shared ClassPreprocessorSet.
 */
package com.dorbevel.util;

import java.security.AccessController;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;

import oracle.dms.classes.ClassPreprocessorSet;
import oracle.oc4j.util.ClassPreprocessor;
import oracle.oc4j.util.ClassPreprocessorFactory;

import sun.security.action.GetPropertyAction;

public class OC4JSecureClassLoader extends SecureClassLoader {

  /**
   * Read once when the class loads, inside doPrivileged so the caller's permissions do not apply;
   * Boolean treats only "true", ignoring case, as true.
   */
  private static boolean HAS_GLOBAL_PREPROCESSOR =
  new Boolean((String) AccessController.doPrivileged(new GetPropertyAction("oracle.j2ee.class.preprocessing", "false"))).booleanValue();

  private boolean initialized;
  private boolean haveProcessor;
  private ClassPreprocessor localProcessor;
  private ClassPreprocessorSet globalProcessor;

  protected OC4JSecureClassLoader(ClassLoader parent) {
    super(parent);
  }

  protected OC4JSecureClassLoader() {
  }

  public ClassPreprocessor getLocalPreprocessor() {
    return localProcessor;
  }

  /**
   * The flag is set before any work, so a reentrant call on this thread during setup returns at
   * once and still sees haveProcessor as false.
   */
  protected synchronized void initialize() {
    if( !initialized ) {
      initialized = true;

      // Initialize a chained parent loader of this type first
      ClassLoader parent = this.getParent();
      if( parent != null && parent instanceof OC4JSecureClassLoader ) {
        ((OC4JSecureClassLoader) parent).initialize();
      }

      //Preprocess locally setup preprocessor
      localProcessor = ClassPreprocessorFactory.create(this);

      //Check for global preprocessor
      if( HAS_GLOBAL_PREPROCESSOR ) {
        globalProcessor = ClassPreprocessorSet.getInstance();
      }

      // Cached so each later define checks only this flag to decide whether to preprocess.
      haveProcessor = localProcessor != null || globalProcessor != null;
    }
  }

  private synchronized boolean shouldPreprocess() {
    // Synchronized so other threads wait until setup finishes; initialize rechecks the flag.
    if( !initialized ) {
      initialize();
    }
    return haveProcessor;
  }

  /**
   * Chains the two steps, so the global preprocessor receives the local one's output. A new array
   * from the local step is taken whole, so off and len are reset to cover it; results are compared
   * by identity, not by content.
   */
  private byte[] preProcess(String name, byte[] b, int off, int len, ProtectionDomain pd) {
    if( localProcessor != null ) {
      byte[] result = localProcessor.processClass( name, b, off, len, pd, this );

      if( result != b ) {
        //New result, adjust variables to new input
        b = result;
        off = 0;
        len = result.length;
      }
    }
    if( globalProcessor != null ) {
      byte[] result = globalProcessor.processClass( name, b, off, len, pd );

      if( result != b ) {
        //New result, adjust variables to new input
        b = result;
      }
    }
    return b;
  }

  /**
   * When preprocessing produced a different array, that whole array is defined from offset 0;
   * otherwise the caller's slice is used unchanged.
   */
  protected Class defineClassEntry( String name, byte[] b, int off, int len, ProtectionDomain pd ) throws ClassFormatError {
    if( shouldPreprocess() ) {
      byte[] processed = preProcess( name, b, off, len, pd );

      if( processed != b ) {
        b = processed;
        off = 0;
        len = b.length;
      }
    }
    return super.defineClass( name, b, off, len, pd );
  }

  protected Class defineClassEntry( String name, byte[] b, int off, int len, CodeSource cs ) throws ClassFormatError {
    if( shouldPreprocess() ) {
      // This variant and the next pass no ProtectionDomain to the preprocessors.
      byte[] processed = preProcess( name, b, off, len, null );

      if( processed != b ) {
        b = processed;
        off = 0;
        len = b.length;
      }
    }
    return super.defineClass( name, b, off, len, cs );
  }

  protected Class defineClassEntry( String name, byte[] b, int off, int len ) throws ClassFormatError {
    if( shouldPreprocess() ) {
      byte[] processed = preProcess( name, b, off, len, null );

      if( processed != b ) {
        b = processed;
        off = 0;
        len = b.length;
      }
    }
    return super.defineClass( name, b, off, len );
  }

}
