package com.ixnovia.xedutil.eggs.analyze;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;

/**
 * Selects the reflective members a {@link MemberIterator} hands to its visitor.
 */
public interface MemberFilter {

    /**
     * Lets every field, method and constructor parameter through.
     */
    MemberFilter ACCEPT_ALL = new MemberFilter() {
        public boolean accepts(Member member) {
            return true;
        }

        public boolean accepts(Constructor constr, Class type, Annotation[] annots, int index) {
            return true;
        }
    };

    /**
     * @param member a field or method
     */
    boolean accepts(Member member);

    /**
     * Asked once per constructor parameter, with its type, annotations and index.
     */
    boolean accepts(Constructor constr, Class type, Annotation[] annots, int index);
}
