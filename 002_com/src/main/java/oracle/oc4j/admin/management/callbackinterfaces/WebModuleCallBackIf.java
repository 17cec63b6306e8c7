package oracle.oc4j.admin.management.callbackinterfaces;

/**
 * Operations and attributes the management bean of this object exposes (see J2EEManagedObject).
 */
public interface WebModuleCallBackIf
{
}
