package com.dorbevel.server.administration;

public class DefaultApplicationAdministrator
{
}
