/*
 * Declares a bean property that carries its Property annotation, an optional extending annotation
 * and a map of named meta properties, with three implementations that reach the value in different
 * ways. AbstractBeanProperty holds the annotations and the meta-property map. GetSetBeanProperty
 * calls a getter and a setter by reflection, FieldBeanProperty reads and writes a field directly,
 * and ConstructorParamBeanProperty returns a fixed value computed from its annotation and refuses
 * writes. Reflection failures are rethrown wrapped in RuntimeException.
 */
package com.ixnovia.xedutil.eggs;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;

public interface BeanProperty<T, V> extends SimpleProperty<T, V> {
    
    abstract class AbstractBeanProperty<T, V> implements BeanProperty<T, V> {
        
        private final Property propertyAnnotation;
        
        private final Annotation extendingAnnotation;
        
        /**
         * Created lazily by setMetaProperty and reset to null when its last entry is removed, so
         * an empty map never remains; the readers return null while it is null.
         */
        protected HashMap<String, Object> properties;
        
        public AbstractBeanProperty(Property property, Annotation extAnnotation) {
            this.extendingAnnotation = extAnnotation;
            this.propertyAnnotation  = property;
        }
        
        public Property getAnnotation() {
            return propertyAnnotation;
        }
        
        public Annotation getExtendingAnnotation() {
            return extendingAnnotation; 
        }

        /**
         * Returns the map's own key set, or null rather than an empty collection when no meta
         * property is set.
         */
        public Collection<String> getMetaPropertyNames() {
            if (properties == null) {
                return null;
            } else {
                return properties.keySet();
            }
        }

        public Object getMetaProperty(String name) {
            if (properties == null) {
                return null;
            } else {
                return properties.get(name);
            }
        }

        public void setMetaProperty(String name, Object value) {
            if (properties == null) {
                properties = new HashMap<String, Object>();
            }
            properties.put(name, value);
        }
        
        public void removeMetaProperty(String name) {
            if (properties != null) {
                properties.remove(name);
                // Dropping the empty map makes the readers report null again; for example, set "a"
                // then remove "a" and getMetaPropertyNames returns null.
                if (properties.size() == 0) {
                    properties = null;
                }
            }
        }

    }
    
    public Property getAnnotation();
    
    
    public Annotation getExtendingAnnotation();

    public void removeMetaProperty(String name);
    
    static public class GetSetBeanProperty<V> extends AbstractBeanProperty<Object, V> {
        
        /**
         * A null argument array is accepted by Method.invoke for a method with no parameters, so
         * the getter is called without building an array.
         */
        private static final Object[] NOPARAMS = null;
        
        /**
         * One single-slot array per thread, reused by every set on that thread so no argument
         * array is allocated per call; the slot keeps the last value passed until the next set on
         * that thread.
         */
        private static ThreadLocal<Object[]> args = new ThreadLocal<Object[]>() {
            @Override
            protected Object[] initialValue() {
                return new Object[1];
            }
        };

        private final Class<V> type;

        private final Type genericType;

        private final String name;

        private final Method getter;

        private final Method setter;

        private final AnnotatedElement annotated;

        public GetSetBeanProperty(Property annotation, Annotation extAnnotation, Class<V> type, Type genericType, String name, Method getter, Method setter, AnnotatedElement annotated) {
            super(annotation, extAnnotation);
            this.type = type;
            this.genericType = genericType;
            this.name = name;
            this.getter = getter;
            this.setter = setter;
            this.annotated = annotated;
        }

        @SuppressWarnings("unchecked")
        public Class getType() {
            return type;
        }

        public Type getGenericType() {
            return genericType;
        }

        public String getName() {
            return name;
        }

        @SuppressWarnings("unchecked")
        public V get(Object bean) {
            try {
                // A property without a getter reads as null instead of failing.
                return getter == null ? null : (V)getter.invoke(bean, NOPARAMS);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        
        private Object[] prepareParams(V value) {
            // The returned array is the thread's shared slot, valid only until the next
            // prepareParams call on the same thread.
            Object[] params = args.get();
            params[0]  = value;
            return params;
        }
    
        public void set(Object bean, V value) {
            try {
                // Exceptions thrown inside the setter arrive as InvocationTargetException and are
                // wrapped in RuntimeException like the reflection errors.
                setter.invoke(bean, prepareParams(value));
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }

    }

    static public class FieldBeanProperty<V> extends AbstractBeanProperty<Object, V> {

        private final String name;

        private final Field field;
        
        public FieldBeanProperty(Property annotation, Annotation extAnnotation, String name, Field field) {
            super(annotation, extAnnotation);
            this.name  = name;
            this.field = field;
            // Made accessible once at construction so get and set can reach private fields.
            if (!field.isAccessible()) field.setAccessible(true);
        }

        @SuppressWarnings("unchecked")
        public Class<V> getType() {
            return (Class<V>)field.getType();
        }

        public Type getGenericType() {
            return field.getGenericType();
        }

        public String getName() {
            return name;
        }

        @SuppressWarnings("unchecked")
        public V get(Object bean) {
            try {
                return (V)field.get(bean);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        public void set(Object bean, V value) {
            try {
                field.set(bean, value);
            } catch (IllegalArgumentException e) {
                // Prints the property name, field, value and the value's class to standard output
                // before rethrowing, which shows the type mismatch that caused the failure.
                System.out.println("name='" + name + "' field='" + field + "' value='" + value + "' value-class='" + (value == null ? null : value.getClass()) + "'");
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        
    }

    static public class ConstructorParamBeanProperty<V> extends AbstractBeanProperty<Object, V> {

        private final String name;
        
        private final Class paramType;
        
        /**
         * Computed once in the constructor; get returns this same object for every bean.
         */
        private final Object initialValue;

        private final Type genericType;

        public ConstructorParamBeanProperty(Property annotation, Annotation extAnnotation, String name, Class paramType, Type genericType) {
            super(annotation, extAnnotation);
            this.name = name;
            this.paramType = paramType;
            this.genericType = genericType;
            
            Property ann = getAnnotation();
            Object strInitVal = ann.value();
            Class<? extends InitialValueProvider> initClass = ann.init();
            
            // Three cases: the marker class NO_INITIAL_VALUE_CLASS means the annotation's string
            // value is used; DefaultInitialValueProvider gives null; any other provider class is
            // instantiated through its no-argument constructor and asked for the value.
            if (!NO_INITIAL_VALUE_CLASS.class.equals(initClass)) {
                if (initClass != DefaultInitialValueProvider.class) {
                    try {
                        InitialValueProvider prov = initClass.newInstance();
                        initialValue = prov.getValue(name, paramType, annotation, extAnnotation);
                    } catch (InstantiationException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    initialValue = null;
                } 
            } else {
                // emptyString wins over value; otherwise an empty value becomes null and any other
                // string is kept as is, so value "42" yields the string "42" with no conversion to
                // paramType here.
                if (ann.emptyString()) {
                    initialValue = "";
                } else {
                    initialValue = "".equals(strInitVal) ? null : strInitVal;
                }
            }
        }

        @SuppressWarnings("unchecked")
        public Class<V> getType() {
            return paramType;
        }

        public Type getGenericType() {
            return genericType;
        }

        public String getName() {
            return name;
        }

        @SuppressWarnings("unchecked")
        public V get(Object bean) {
        	return (V)initialValue;
        }

        public void set(Object bean, V value) {
            // Constructor parameters can only be read through this property.
            throw new UnsupportedOperationException("Cannot set value to the constructor parameter");
        }
        
    }

}
