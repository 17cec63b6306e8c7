// Stand-in for the outside monitoring library's class preprocessors
// (oracle.dms.classes.ClassPreprocessorSet). It holds no instrumenting preprocessor, so a class
// image passes through as it is.
package oracle.dms.classes;

import java.security.ProtectionDomain;
import java.util.Arrays;

public class ClassPreprocessorSet
{
    private static final ClassPreprocessorSet s_instance = new ClassPreprocessorSet();

    public static ClassPreprocessorSet getInstance()
    {
        return s_instance;
    }

    /** The class image b[off, off + len), as a whole array. */
    public byte[] processClass(String name, byte[] b, int off, int len, ProtectionDomain pd)
    {
        return off == 0 && len == b.length ? b : Arrays.copyOfRange(b, off, off + len);
    }
}
