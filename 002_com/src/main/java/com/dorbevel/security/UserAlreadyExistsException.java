package com.dorbevel.security;

/**
 * Thrown when a user or group is created under a name that is already taken.
 */
public class UserAlreadyExistsException extends Exception
{
  /**
   * Thrown by UserManager.createUser for a name already in use.
   */
  public UserAlreadyExistsException(String message)
  {
    super(message);
  }
}
