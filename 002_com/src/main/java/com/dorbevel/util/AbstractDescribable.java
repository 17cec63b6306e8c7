package com.dorbevel.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Name, display name and description of a descriptor; subclasses tell listeners of their changes.
 */
public abstract class AbstractDescribable implements Describable, Serializable
{
  private String name;
  private String displayName;
  private String description;
  /**
   * Listeners are not serialized. After deserialization this is null and is created again on the
   * first add.
   */
  private transient PropertyChangeSupport changeSupport;

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    // The setters here fire no events; subclasses call firePropertyChangeEvent themselves.
    this.name = name;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (changeSupport == null)
      changeSupport = new PropertyChangeSupport(this);
    changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Tells the listeners that a property changes from oldValue to newValue (null for an added or
   * removed element).
   */
  protected void firePropertyChangeEvent(String property, Object oldValue, Object newValue)
  {
    // Read once, because adding is synchronized but firing is not. PropertyChangeSupport skips
    // equal, non-null old and new values.
    PropertyChangeSupport support = changeSupport;
    if (support != null)
      support.firePropertyChange(property, oldValue, newValue);
  }
}
