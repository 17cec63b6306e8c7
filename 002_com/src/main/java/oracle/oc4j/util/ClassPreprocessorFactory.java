package oracle.oc4j.util;

public class ClassPreprocessorFactory
{
}
