package com.oracle.server.ejb.persistence.pm;

public class PersistenceManager
{
}
