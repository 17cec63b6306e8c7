package com.dorbevel.server;

import com.dorbevel.security.User;

/**
 * A user of the server's user manager that can be deactivated; -install activates the admin user.
 */
public interface ApplicationServerUser extends User
{
  /**
   * Pass false to activate the user again.
   */
  void setDeactivated(boolean deactivated);
}
