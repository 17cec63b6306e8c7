/*
 * Callback MemberIterator invokes once for each accepted field, public method or constructor
 * parameter. It also receives the caller's data object and implicit flag.
 */
package com.ixnovia.xedutil.eggs.analyze;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public interface MemberVisitor<T> {

    public void visitField(Field field, T data, boolean implicit);

    public void visitMethod(Method method, T data, boolean implicit);

    public void visitConstructorParameter(Constructor constructor, Class parType, Annotation[] annots, int parIdx, T data, boolean implicit);


}
