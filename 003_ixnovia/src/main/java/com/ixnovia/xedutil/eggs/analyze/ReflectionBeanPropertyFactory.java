/*
 * Builds and caches, per class or per constructor, an ordered map from property name to
 * BeanProperty, found by reflection. The static entry points go to one shared instance. Its get
 * looks in a weak cache and, on a miss, calls create. create hands a fresh BeanProperties or
 * ConstructorProperties to MemberIterator along with the stateless MyMemberVisitor. The visitor
 * turns each qualifying field, getter or setter, or each constructor parameter, into a
 * BeanProperty and stores it under its resolved name, skipping names already taken. With implicit
 * set, fields and methods without @Property get the default annotation, and methods that don't fit
 * the getter or setter shape are skipped instead of rejected.
 */
package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.BeanProperty;
import com.ixnovia.xedutil.eggs.DefaultPropertyAnnotation;
import com.ixnovia.xedutil.eggs.ExtendingProperty;
import com.ixnovia.xedutil.eggs.Property;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

public class ReflectionBeanPropertyFactory {
    private static final Logger logger = Logger.getLogger(ReflectionBeanPropertyFactory.class.getName());

    public static abstract class Properties {
        /**
         * Keyed by resolved property name and kept in insertion order, so properties() lists
         * properties in the order the visitor registered them.
         */
        private final LinkedHashMap<String, BeanProperty> map = new LinkedHashMap<String, BeanProperty>();

        public BeanProperty getProperty(String name) {
            return map.get(name);
        }

        /**
         * Returns the previous value for the name, but every visitor path checks contains first,
         * so an existing entry is never replaced.
         */
        BeanProperty put(String propertyName, BeanProperty invocable) {
            return map.put(propertyName, invocable);
        }

        public boolean contains(String propertyName) {
            return map.containsKey(propertyName);
        }

        /**
         * Returns the map's live values view, so later puts show through it and removals through
         * it change this Properties.
         */
        public Collection<BeanProperty> properties() {
            return map.values();
        }

    }

    public static class BeanProperties extends Properties {
        /**
         * Besides identifying the bean, clazz is where the setter and getter paths look up the
         * matching accessor.
         */
        private final Class clazz;

        public BeanProperties(Class clazz) {
            this.clazz = clazz;
        }

        public Class getType() {
            return clazz;
        }

    }

    public static class ConstructorProperties extends Properties {
        private final Constructor constr;

        public ConstructorProperties(Constructor constr) {
            this.constr = constr;
        }

        public Constructor getConstructor() {
            return constr;
        }
        
    }

    static class MyMemberVisitor implements MemberVisitor<Properties> {

        /**
         * One visitor serves every thread; its only per-thread state is the array held in types.
         */
        private static final MyMemberVisitor INSTANCE = new MyMemberVisitor();

        private static final Class[] NO_PARAMS = new Class[0];
        /**
         * One reusable single-slot parameter-type array per thread, filled by prepareTypes for the
         * setter lookup.
         */
        private static final ThreadLocal<Class[]> types = new ThreadLocal<Class[]>() {
            @Override
            protected Class[] initialValue() {
                return new Class[1];
            }
        };

        private String resolvePropertyName(Property annotation, Class<?> declaringClass, String memberName) {

            String propertyName = annotation.name();
            if ("".equals(propertyName)) {
                propertyName = PropertyNameHelper.createDefaultPropertyName(declaringClass, memberName);
            }
            return propertyName;
        }

        /**
         * A name already present means an earlier member claimed it; every visit path then returns
         * early, so the first registration wins.
         */
        private boolean checkPropertyExists(Properties properties, String propertyName) {
            return properties.contains(propertyName);
        }

        private Annotation getExtendingAnnotation(AnnotatedElement element) {
            Annotation[] annotations = element.getAnnotations();
            for (Annotation annotation : annotations) {
                if (isExtAnnot(annotation)) {
                    return annotation;
                }
            }
            return null;
        }

        private Annotation getExtendingAnnotation(Annotation[] annotations) {
            for (Annotation annotation : annotations) {
                if (isExtAnnot(annotation)) {
                    return annotation;
                }
            }
            return null;
        }

        private static boolean isExtAnnot(Annotation annotation) {
            Class<? extends Annotation> type = annotation.annotationType();
            ExtendingProperty extendingProperty = type.getAnnotation(ExtendingProperty.class);
            return extendingProperty != null;
        }

        @Override
        public void visitField(Field field, Properties properties, boolean implicit) {
            Property annotation = field.getAnnotation(Property.class);
            // Without @Property, a field counts only in implicit mode, where it gets the shared
            // default annotation.
            if (annotation == null && implicit) {
                annotation = DefaultPropertyAnnotation.get();
            }
            if (annotation != null) {
                String propertyName = resolvePropertyName(annotation, field.getDeclaringClass(), field.getName());
                // The cast holds when called from create(Class), which passes a BeanProperties; a
                // ConstructorProperties here would throw ClassCastException.
                if (checkPropertyExists((BeanProperties) properties, propertyName)) {
                    return;
                }

                Annotation extendingAnnotation = getExtendingAnnotation(field);

                BeanProperty invocable = new BeanProperty.FieldBeanProperty<>(annotation, extendingAnnotation, propertyName, field);
                properties.put(propertyName, invocable);
            }
        }

        @Override
        public void visitMethod(Method method, Properties properties, boolean implicit) {
            Property annotation = method.getAnnotation(Property.class);
            if (annotation == null && implicit) {
                annotation = DefaultPropertyAnnotation.get();
            }

            if (annotation != null) {
                Class<?> returnType = method.getReturnType();
                // A void return goes to the setter path and anything else to the getter path, so a
                // void method with no parameter then fails the setter's one-parameter check.
                if (void.class.equals(returnType)) {
                    invocableSetter(annotation, method, (BeanProperties) properties, implicit);
                } else {
                    invocableGetter(annotation, method, (BeanProperties) properties, implicit);
                }
            }
        }

        @Override
        public void visitConstructorParameter(Constructor constr, Class parameterType, Annotation[] parameterAnnotations, int index, Properties properties, boolean implicit) {
            Property annotation = findAnnotation(Property.class, parameterAnnotations);
            // Unlike fields and methods, a parameter without @Property falls back to the default
            // annotation whatever implicit is.
            if (annotation == null) {
                annotation = DefaultPropertyAnnotation.get();
            }
            if (annotation != null) {
                String propertyName = annotation.name();
                // Unnamed parameters are keyed by position; for example, the third parameter
                // (index 2) becomes "parameter2".
                if ("".equals(propertyName)) {
                    propertyName = "parameter" + index;
                }
                if (checkPropertyExists(properties, propertyName)) {
                    return;
                }

                Annotation extendingAnnotation = getExtendingAnnotation(parameterAnnotations);

                BeanProperty invocable = new BeanProperty.ConstructorParamBeanProperty<>(annotation, extendingAnnotation,
                        propertyName, parameterType, constr.getGenericParameterTypes()[index]);
                properties.put(propertyName, invocable);
            }
        }

        /**
         * Parameter annotations come as a plain array, so the first instance of annot is found by
         * scanning it, or null is returned.
         */
        private <T extends Annotation> T findAnnotation(Class<T> annot, Annotation[] annots) {
            for (Annotation entry : annots) {
                if (annot.isInstance(entry)) {
                    return (T) entry;
                }
            }
            return null;
        }

        private void invocableSetter(Property annotation, Method setter, BeanProperties properties, boolean implicit) {
            Class<?>[] parameterTypes = setter.getParameterTypes();
            // A setter must take exactly one argument; implicit mode ignores other void methods,
            // while an explicitly annotated one is an error.
            if (parameterTypes.length != 1) {
                if (implicit) {
                    return;
                } else {
                    throw new RuntimeException("Illegal setter='" + setter + "'");
                }
            }

            // tmpName serves both for the default property name and for building the candidate
            // getter names.
            String tmpName = PropertyNameHelper.decodeSetter(setter.getName());
            String propertyName = resolvePropertyName(annotation, setter.getDeclaringClass(), tmpName);

            if (checkPropertyExists(properties, propertyName)) {
                return;
            }

            Class propType = parameterTypes[0];
            // The candidates, built from tmpName and propType, are tried in order and the first
            // public match wins; a SecurityException or a missing method moves on to the next
            // name.
            String[] getterNames = PropertyNameHelper.encodeGetters(tmpName, propType);

            Class beanType = properties.getType();

            Method getter = null;
            for (String getterName : getterNames) {
                try {
                    getter = beanType.getMethod(getterName, NO_PARAMS);
                    break;
                } catch (SecurityException e) {
                } catch (NoSuchMethodException e) {
                    // ignore
                }
            }
            // Without a getter the setter yields no property, and this ends with only a warning
            // even when the setter was annotated explicitly.
            if (getter == null) {
                logger.warning("No getter for '" + tmpName + "' property in " + ReflectionBeanPropertyFactory.class.getName());
                return;
            }

            Type genericType = setter.getGenericParameterTypes()[0];

            Annotation extendingAnnotation = getExtendingAnnotation(setter);

            // The visited method, here the setter, is passed last, just as the getter path passes
            // the getter.
            BeanProperty invocable = new BeanProperty.GetSetBeanProperty<>(annotation, extendingAnnotation, propType, genericType,
                    propertyName, getter, setter, setter);
            properties.put(propertyName, invocable);
        }

        /**
         * Overwrites this thread's single slot and returns the same array on each call, so the
         * result must be used before the next call on this thread and never kept.
         */
        private Class[] prepareTypes(Class type) {
            Class[] classes = types.get();
            classes[0] = type;
            return classes;
        }

        private void invocableGetter(Property annotation, Method getter, BeanProperties properties, boolean implicit) {
            Class<?>[] parameterTypes = getter.getParameterTypes();
            // A getter must take no arguments; implicit mode skips others and explicit mode
            // throws.
            if (parameterTypes.length != 0) {
                if (implicit) {
                    return;
                } else {
                    throw new RuntimeException("Illegal getter='" + getter + "'");
                }
            }

            String tmpName = PropertyNameHelper.decodeGetter(getter.getName());
            String propertyName = resolvePropertyName(annotation, getter.getDeclaringClass(), tmpName);

            if (checkPropertyExists(properties, propertyName)) {
                return;
            }

            String setterName = PropertyNameHelper.encodeSetter(tmpName);

            // getMethod finds only public methods, inherited ones included, so a non-public setter
            // counts as missing.
            Class clazz = properties.getType();
            try {
                Class<?> type = getter.getReturnType();
                // The setter must take exactly the getter's return type; a getter with no such
                // setter yields no property when implicit and is rejected when explicit.
                Method setter = clazz.getMethod(setterName, prepareTypes(type));

                Type genericType = getter.getGenericReturnType();

                Annotation extendingAnnotation = getExtendingAnnotation(getter);

                BeanProperty invocable = new BeanProperty.GetSetBeanProperty<>(annotation, extendingAnnotation, type, genericType,
                        propertyName, getter, setter, getter);
                properties.put(propertyName, invocable);
            } catch (SecurityException e) {
                // A SecurityException is fatal here in either mode, whereas the getter search in
                // invocableSetter swallows it.
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                // With no matching setter, an implicit getter is dropped silently and an explicit
                // one fails.
                if (!implicit) throw new RuntimeException(e);
            }

        }
    }

    private static final ReflectionBeanPropertyFactory INSTANCE = new ReflectionBeanPropertyFactory();

    public static BeanProperties getBeanProperties(Class clazz, boolean implicit) {
        return INSTANCE.get(clazz, implicit);
    }

    public static ConstructorProperties getConstructorProperties(Constructor constr, boolean implicit) {
        return INSTANCE.get(constr, implicit);
    }

    /**
     * Keyed weakly by the class or constructor, so an entry can go once its key is otherwise
     * unreachable; the map is synchronized.
     */
    private final Map<AnnotatedElement, Properties> cache = Collections.synchronizedMap(new WeakHashMap<AnnotatedElement, Properties>());

    /**
     * Fills a new ConstructorProperties by having MemberIterator feed each parameter of constr to
     * the visitor; storing it is left to get.
     */
    protected ConstructorProperties create(Constructor constr, boolean implicit) {
        ConstructorProperties properties = new ConstructorProperties(constr);
        MemberIterator.acceptConstructorParameters(constr, MyMemberVisitor.INSTANCE, properties, implicit);
        return properties;
    }

    /**
     * Has MemberIterator pass the class's methods and fields to the visitor, filling a
     * BeanProperties whose type the accessor lookups use.
     */
    protected BeanProperties create(Class clazz, boolean implicit) {
        BeanProperties properties = new BeanProperties(clazz);
        MemberIterator.acceptMethodsAndFields(clazz, MyMemberVisitor.INSTANCE, properties, implicit);
        return properties;
    }

    /**
     * The lookup and the put are separate calls, so two threads that miss together may each build
     * an entry, and the later put replaces the earlier one. The key ignores implicit, so the flag
     * of the call that built the entry decides it for every later call.
     */
    public ConstructorProperties get(Constructor constr, boolean implicit) {
        // The cast holds because constructor keys are only ever stored with ConstructorProperties
        // and class keys with BeanProperties.
        ConstructorProperties properties = (ConstructorProperties) this.cache.get(constr);
        if (properties == null) {
            properties = create(constr, implicit);
            cache.put(constr, properties);
        }

        return properties;
    }

    public BeanProperties get(Class clazz, boolean implicit) {
        BeanProperties properties = (BeanProperties) this.cache.get(clazz);
        if (properties == null) {
            properties = create(clazz, implicit);
            cache.put(clazz, properties);
        }

        return properties;
    }

    /**
     * After this, the next get rebuilds and uses the implicit flag of that call.
     */
    public void clear() {
        cache.clear();
    }
}
