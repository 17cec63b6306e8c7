package com.dorbevel.server.ejb;

import javax.ejb.EJBLocalHome;
import javax.ejb.FinderException;

/** Local home of the test entity bean, used by the session bean. */
public interface TestEntityLocalHome extends EJBLocalHome
{
  /**
   * Throws ObjectNotFoundException, a FinderException, when no entity has id.
   */
  TestEntityLocal findByPrimaryKey(String id) throws FinderException;
}
