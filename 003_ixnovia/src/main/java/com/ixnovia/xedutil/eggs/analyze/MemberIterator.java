/*
 * Walks a class's reflective members, or one constructor's parameters, and passes each one a
 * MemberFilter accepts to a MemberVisitor. The caller's data object and implicit flag are
 * forwarded to every visit call unchanged. For a class, the public-static acceptMethodsAndFields
 * visits all public methods first, then fields in superclass-first order. The single instance
 * holds no state, so concurrent walks share nothing but the filter and visitor they are given.
 */
package com.ixnovia.xedutil.eggs.analyze;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MemberIterator {

    private static final MemberIterator INSTANCE = new MemberIterator();


    static MemberIterator getInstance() {
        return INSTANCE;
    }

    <T> void visitDeclaredFields(Class clazz, MemberFilter filter,
                                 MemberVisitor<T> visitor, T data, boolean implicit) {
        // getDeclaredFields returns the class's own fields of any access level but none inherited.
        // The JDK does not guarantee their order.
        Field[] declaredFields = clazz.getDeclaredFields();
        for (int j = 0; j < declaredFields.length; j++) {
            Field f = declaredFields[j];
            if (filter.accepts(f)) {
                visitor.visitField(f, data, implicit);
            }
        }
    }

    /**
     * Navstivi vsechny members (inherited plus declared fields) pod danym filtrem, v preorder poradi (nejdriv fields zdedene,
     * postupne az declared fields).
     */
    <T> void fieldsPreorder(MemberFilter filter, MemberVisitor<T> visitor, Class clazz, T data, boolean implicit) {
        // The recursion ends at Object or an interface, whose getSuperclass is null. For C extends
        // B, the fields of Object, then B, then C are visited.
        Class superclass = clazz.getSuperclass();
        if (superclass != null) {
            fieldsPreorder(filter, visitor, superclass, data, implicit);
        }
        visitDeclaredFields(clazz, filter, visitor, data, implicit);
    }

    <T> void methods(MemberFilter filter, MemberVisitor<T> visitor, Class clazz, T data, boolean implicit) {
        // getMethods returns only public methods, but includes inherited ones. Methods are
        // therefore reached in one pass, while fields need the superclass walk above.
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if (filter.accepts(method)) {
                visitor.visitMethod(method, data, implicit);
            }
        }
    }

    <T> void constParams(Constructor constr, MemberFilter filter, MemberVisitor<T> visitor, T data, boolean implicit) {
        // The annotation array is indexed in parallel with the parameter types, so annots[i]
        // belongs to parameter i. The index i is passed on so visitors can place the parameter.
        Annotation[][] annots = constr.getParameterAnnotations();
        Class[] parTypes = constr.getParameterTypes();
        for (int i = 0; i < parTypes.length; i++) {
            Class type = parTypes[i];
            if (filter.accepts(constr, type, annots[i], i)) {
                visitor.visitConstructorParameter(constr, type, annots[i], i, data, implicit);
            }
        }
    }

    Map<Class<? extends Annotation>, Annotation> buildAnnotList(Annotation[] annots) {
        Map<Class<? extends Annotation>, Annotation> map = new HashMap<Class<? extends Annotation>, Annotation>();
        for (Annotation annotation : annots) {
            // Keyed by annotationType(), the annotation interface, not the runtime proxy class; later
            // annotations with the same key overwrite earlier ones.
            map.put(annotation.annotationType(), annotation);
        }
        return map;
    }

    public static <T> void acceptMethodsAndFields(Class clazz, MemberFilter filter, MemberVisitor<T> visitor, T data, boolean implicit) {
        MemberIterator iterator = getInstance();
        // Methods are always visited before fields, so a visitor collecting by name sees a method
        // before a field of the same name.
        iterator.methods(filter, visitor, clazz, data, implicit);
        iterator.fieldsPreorder(filter, visitor, clazz, data, implicit);
    }

    public static <T> void acceptMethodsAndFields(Class clazz, MemberVisitor<T> visitor, T data, boolean implicit) {
        // Visits every method and field, with no filtering.
        acceptMethodsAndFields(clazz, MemberFilter.ACCEPT_ALL, visitor, data, implicit);
    }

    public static <T> void acceptConstructorParameters(Constructor constr, MemberVisitor<T> visitor, T data, boolean implicit) {
        acceptConstructorParameters(constr, MemberFilter.ACCEPT_ALL, visitor, data, implicit);
    }


    public static <T> void acceptConstructorParameters(Constructor constr, MemberFilter filter, MemberVisitor<T> visitor, T data, boolean implicit) {
        MemberIterator iterator = getInstance();
        iterator.constParams(constr, filter, visitor, data, implicit);
    }


}
