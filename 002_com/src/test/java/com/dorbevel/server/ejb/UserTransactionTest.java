/*
 * Reuses EJBServerTest's server and naming context to run two client-side transactions around
 * entity creation. An entity created in a rolled-back transaction must not be found, and one
 * created in a committed transaction must be found with its value.
 */
package com.dorbevel.server.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.ejb.ObjectNotFoundException;
import javax.transaction.UserTransaction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A remote client demarcates transactions with the server's UserTransaction, on EJBServerTest's application. */
public class UserTransactionTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    EJBServerTest.start();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    EJBServerTest.restart();
  }

  @Test
  public void entitiesCreatedInAClientTransactionFollowItsEnd() throws Exception
  {
    UserTransaction tx = (UserTransaction) EJBServerTest.context.lookup("java:comp/UserTransaction");
    TestEntityHome home = (TestEntityHome) EJBServerTest.context.lookup("Entity");
    tx.begin();
    home.create("rolled back", 1);
    tx.rollback();
    // findByPrimaryKey must throw ObjectNotFoundException; if it returns normally, fail() ends the
    // test.
    try { home.findByPrimaryKey("rolled back"); fail(); }
    catch (ObjectNotFoundException e) { }
    tx.begin();
    home.create("committed", 2);
    tx.commit();
    // The entity created before commit is found afterwards and still holds the value 2 it was
    // created with.
    assertEquals(2, home.findByPrimaryKey("committed").getValue());
  }
}
