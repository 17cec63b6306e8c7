/*
 * CMP entity bean whose id and value fields are abstract accessors the container implements.
 * ejbCreate stores both and returns null, as CMP creation requires. The lifecycle callbacks do
 * nothing.
 */
package com.dorbevel.server.ejb;

import javax.ejb.EntityBean;
import javax.ejb.EntityContext;

public abstract class TestEntityBean implements EntityBean
{
  public abstract String getId();
  public abstract void setId(String id);
  public abstract int getValue();
  public abstract void setValue(int value);

  public void update(int value)
  {
    setValue(value);
    // setValue runs before the check, so the negative value is written before the runtime
    // exception leaves the bean.
    if (value < 0) throw new IllegalArgumentException("negative");
  }

  public String ejbCreate(String id, int value)
  {
    setId(id);
    setValue(value);
    return null;
  }

  public void ejbPostCreate(String id, int value) { }
  public void ejbActivate() { }
  public void ejbPassivate() { }
  public void ejbLoad() { }
  public void ejbStore() { }
  public void ejbRemove() { }
  public void setEntityContext(EntityContext context) { }
  public void unsetEntityContext() { }
}
