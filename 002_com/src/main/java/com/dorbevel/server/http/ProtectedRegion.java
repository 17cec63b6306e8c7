package com.dorbevel.server.http;

import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.http.deployment.SecurityConstraint;
import com.dorbevel.util.ByteString;

import java.util.Map;

/**
 * A URL region (prefix and optional suffix) under a security constraint, for the HTTP methods in
 * method (upper-case names; empty for all). role caches the roles allowed in, built on first use.
 */
public class ProtectedRegion
{
  public ByteString prefix;
  /**
   * Null when only the prefix is matched.
   */
  public ByteString suffix;
  public Map method;
  public SecurityConstraint constraint;
  public boolean requiresSSL;
  /**
   * Null until the first check builds it.
   */
  public RuntimeSecurityRole role;
}
