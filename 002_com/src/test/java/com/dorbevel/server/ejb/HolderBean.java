package com.dorbevel.server.ejb;

import java.util.Vector;

/** A test entity whose items field is a Vector kept in its own table. */
public abstract class HolderBean extends TestEntityBean
{
  public abstract Vector getItems();
  public abstract void setItems(Vector items);

  public void add(String item)
  {
    getItems().add(item);
  }

  public void clear()
  {
    getItems().clear();
  }

  public String[] items()
  {
    return (String[]) getItems().toArray(new String[0]);
  }
}
