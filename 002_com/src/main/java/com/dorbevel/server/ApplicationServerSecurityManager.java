package com.dorbevel.server;

import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Security manager installed while the server runs secure layers; checks permissions against the
 * policy only in secure mode. In secure mode the server's own code and libraries (loaded from its
 * class path) are granted everything, and the code of deployed applications, loaded by the
 * server's application class loaders, gets what the policy grants.
 */
public class ApplicationServerSecurityManager extends SecurityManager
{
  private final boolean secure;

  public ApplicationServerSecurityManager(boolean secure)
  {
    this.secure = secure;
    // Only secure mode replaces the policy. The current policy is kept as the fallback for code
    // outside the server's loaders.
    if (secure) Policy.setPolicy(new ServerCodePolicy(Policy.getPolicy()));
  }

  public void checkPermission(Permission perm)
  {
    // Outside secure mode both checks return at once, so every permission is granted.
    if (secure) super.checkPermission(perm);
  }

  public void checkPermission(Permission perm, Object context)
  {
    if (secure) super.checkPermission(perm, context);
  }

  /** The policy in force, with everything granted to the code the server's own class loaders load. */
  private static class ServerCodePolicy extends Policy
  {
    private final Policy policy;
    private final List<ClassLoader> serverLoaders = new ArrayList<>();

    ServerCodePolicy(Policy policy)
    {
      this.policy = policy;
      // found before the manager is active: asking for loaders later would check permissions again
      for (ClassLoader loader = ClassLoader.getSystemClassLoader(); loader != null; loader = loader.getParent())
        serverLoaders.add(loader);
    }

    public boolean implies(ProtectionDomain domain, Permission permission)
    {
      // Bootstrap classes have a null loader. The list never holds null, so those classes go to
      // the wrapped policy.
      return serverLoaders.contains(domain.getClassLoader()) || policy.implies(domain, permission);
    }
  }
}
