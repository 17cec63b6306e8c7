/*
 * Converts a collection-like Java value to and from one delimited string. The Manipulator chooses
 * the container (array, List or Set) and how it is built or walked. The component convertor maps
 * each token to or from its element. Reading splits the string, converts each token and adds it at
 * its index. Writing iterates the container, converts each element and joins the results with the
 * delimiter.
 */
package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.ScalarConfigBeanProperty;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Convertor jednotlivych hodnot pole vuci komponentove hodnote. Vychozi
 * format pro komponenty je stringovy.
 */
public class NativeDelimiterConvertor<T> implements NativeConvertor<T, String> {

    private final NativeConvertor<Object, String> componentConvertor;
    private final char delimiter;
    /**
     * Supplies both the empty container for reading and the iterator for writing, so it must match
     * the container type.
     */
    private final Manipulator manipulator;

    /**
     * @param manipulator           Manipulator pro rozlozeni nativniho objektu
     *                              na jeho jednotlive prvky.
     * @param componentConvertor    Nativni konverze jednotlivych elementu
     * @param delimiter interní oddělovač stejnotypových položek
     */
    public NativeDelimiterConvertor(Manipulator manipulator, NativeConvertor<Object, String> componentConvertor, char delimiter) {
        this.manipulator = manipulator;
        this.componentConvertor = componentConvertor;
        this.delimiter = delimiter;
    }

    public NativeConvertor getComponentConvertor() {
    	return componentConvertor;
    }
    
    /**
     * Factory metoda
     *
     * @param manipulator Manipulator object pro operace nad polem
     * @param typeEmum SimpleType jednotlivych komponent pole
     * @param delimiter delimiter
     * @return nakonfigurovany NativeDelimiterConvertor
     */
    public static NativeDelimiterConvertor createTypeEnumDelimiterConvertor(Manipulator manipulator, ScalarConfigBeanProperty.TypeEnum typeEmum, char delimiter) {
        // Each element is converted by the TypeEnum's own fromString and toString.
        NativeConvertor componentConvertor = new NativeTypeEnumConvertor(typeEmum);
        return new NativeDelimiterConvertor(manipulator, componentConvertor, delimiter);
    }

    /**
     * Factory method
     *
     * @param <J> Java Enum type
     * @param manipulator Manipulator of java container
     * @param enumType class daneho Enumu
     * @param delimiter delimiter of elements
     * @return configured NativeDelimiterConvertor
     */
    public static <J extends Enum<J>> NativeDelimiterConvertor createNativeEnumDelimiterConvertor(Manipulator manipulator, Class<J> enumType, char delimiter) {
        // Elements are converted by Enum constant name.
        NativeEnumConvertor componentConvertor = new NativeEnumConvertor(enumType);
        return new NativeDelimiterConvertor(manipulator, componentConvertor, delimiter);
    }
    
   
    public T getJavaValue(String configValue, Map sessions) {
        if (configValue == null) {
            return null;
        }
        // The delimiter char becomes a one-character delimiter set. Consecutive delimiters produce
        // no empty tokens, so "1;;2" with ';' gives two elements, and an empty string gives an
        // empty container.
        StringTokenizer st = new StringTokenizer(configValue, "" + delimiter);
        int countTokens = st.countTokens();
        // countTokens sizes the container before any token is consumed, which array results need
        // for their fixed length.
        NativeResult result = manipulator.create(countTokens);
        for (int i = 0; i < countTokens; i++) {
            String str = (String) st.nextToken();
            Object value = null;
            value = componentConvertor.getJavaValue(str, sessions);
            result.add(i, value);
        }
        // Unchecked cast; the caller's T must match what the manipulator builds.
        return (T) result.getNative();
    }
    
    public String getConfigValue(T values) {
        if (values == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        NativeIterator iterator = manipulator.iterator(values);
        // The loop runs size() times and calls next() without hasNext(), so the iterator's size
        // must equal its element count.
        int size = iterator.size();
        for (int i = 0; i < size; i++) {
            Object value = iterator.next();
            // The delimiter goes only between elements, so [a, b, c] with ';' becomes "a;b;c" and
            // an empty container becomes "".
            if (i > 0) {
                sb.append(delimiter);
            }
            // A null from the component convertor is appended by StringBuffer as the text "null".
            String string = (String) componentConvertor.getConfigValue(value);
            sb.append(string);
        }
        return sb.toString();
    }

    interface NativeIterator {

        int size();

        boolean hasNext();

        Object next();
    }

    interface NativeResult {

        void add(int index, Object value);

        Object getNative();
    }

    /**
     * Type is the array component type given to Array.newInstance. For a primitive component type,
     * Array.set unwraps the value and throws IllegalArgumentException on null or a mismatched
     * wrapper.
     */
    public static class ArrayManipulator implements Manipulator {

        private final Class type;

        public ArrayManipulator(Class type) {
            this.type = type;
        }

        public NativeIterator iterator(Object values) {
            return new ArrayIterator(values);
        }

        public ArrayResult create(int size) {
            return new ArrayResult(type, size);
        }

        static class ArrayResult implements NativeResult {

            private final Object values;

            public ArrayResult(Class type, int size) {
                values = Array.newInstance(type, size);
            }

            public void add(int index, Object value) {
                Array.set(values, index, value);
            }

            public Object getNative() {
                return values;
            }
        }

        static class ArrayIterator implements NativeIterator {

            private Object values;
            private int idx = 0;

            public ArrayIterator(Object array) {
                this.values = array;
            }

            public int size() {
                // A null array reports -1, so hasNext is false from the start.
                return values == null ? -1 : Array.getLength(values);

            }

            public boolean hasNext() {
                return idx < size();
            }

            public Object next() {
                // The post-increment moves idx to the next slot after each read.
                return Array.get(values, idx++);
            }
        }
    }

    public static class ListManipulator implements Manipulator {

        public NativeIterator iterator(Object list) {
            return new ListIterator((List) list);
        }

        /**
         * Size is not used because the list grows as elements are added.
         */
        public ListResult create(int size) {
            return new ListResult();
        }

        static class ListIterator implements NativeIterator {

            private int size;
            private Iterator iter;

            /**
             * Size and iterator are captured once, so later changes to the list are not reflected.
             */
            public ListIterator(List<Object> list) {
                this.size = list.size();
                this.iter = list.iterator();
            }

            public int size() {
                return size;
            }

            public boolean hasNext() {
                return iter.hasNext();
            }

            public Object next() {
                return iter.next();
            }
        }

        static class ListResult implements NativeResult {

            private List list = new ArrayList();

            public void add(int index, Object value) {
                // The index is not used; elements are appended in call order, which matches
                // getJavaValue adding indices 0 to n-1 in sequence.
                list.add(value);
            }

            public Object getNative() {
                return list;
            }
        }
    }

    public static class SetManipulator implements Manipulator {

        public NativeIterator iterator(Object set) {
            return new SetIterator((Set) set);
        }

        /**
         * Size is not used because the HashSet grows as needed.
         */
        public SetResult create(int size) {
            return new SetResult();
        }

        static class SetIterator implements NativeIterator {

            private int size;
            private Iterator iter;

            public SetIterator(Set<Object> set) {
                // Size is captured once, matching the iterator taken on the next line.
                this.size = set.size();
                this.iter = set.iterator();
            }

            public int size() {
                return size;
            }

            public boolean hasNext() {
                return iter.hasNext();
            }

            public Object next() {
                return iter.next();
            }
        }

        static class SetResult implements NativeResult {

            private Set set = new HashSet();

            public void add(int index, Object value) {
                // HashSet drops duplicates and does not keep token order, so "B;A;B" reads back as
                // a two-element set.
                set.add(value);
            }

            public Object getNative() {
                return set;
            }
        }
    }

    /**
     * Pairs construction of a container from a known element count with iteration over an existing
     * one, for the two conversion directions.
     */
    public interface Manipulator {

        NativeIterator iterator(Object values);

        NativeResult create(int size);
    }
}
