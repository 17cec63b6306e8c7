package oracle.oc4j.util;

public interface ClassPreprocessor
{
}
