package com.sun.enterprise.security.auth.login;

public class PasswordCredential
{
}
