/*
 * Supplies a JAAS login configuration that ignores the requested application name and always
 * returns one required OrionLoginModule entry with no options; refresh has nothing to reload.
 */
package com.dorbevel.server.auth;

import java.util.HashMap;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class OrionClientConfiguration extends Configuration {
  public AppConfigurationEntry[] getAppConfigurationEntry(String pName) {
    return new AppConfigurationEntry[] {
        new AppConfigurationEntry("com.dorbevel.server.auth.OrionLoginModule",
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
            new HashMap()) };
  }

  public void refresh() {
  }
}
