package com.ixnovia.xedutil.eggs;

import java.lang.reflect.Type;
import java.util.Collection;

/**
 * @param <T> declaring bean class
 * @param <V> given property value
 */
public interface SimpleProperty<T, V> {

    public Class getType();
    public Type getGenericType();
    public String getName();

    public V get(T bean);
    public void set(T bean, V value);

    public Object getMetaProperty(String name);

    public Collection<String> getMetaPropertyNames();

    public void setMetaProperty(String name, Object val);

}
