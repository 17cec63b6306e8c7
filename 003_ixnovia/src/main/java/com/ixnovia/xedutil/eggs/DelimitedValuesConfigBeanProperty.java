/*
 * Stores a list of strings as one delimited string in a ConfigBean under the property name, and
 * turns it back into an array on read. Writes go through convertToDelimited, which ends every
 * element with the delimiter, so [a, b] with ';' becomes "a;b;". Reads split with StringTokenizer,
 * which skips empty tokens, so the trailing delimiter adds nothing. The element helpers each read
 * the whole array, change a copy and write it back through setValues.
 */
package com.ixnovia.xedutil.eggs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * A property represented as string with a set of values delimited with a character.
 */
public class DelimitedValuesConfigBeanProperty extends ScalarConfigBeanProperty {

    private static final long serialVersionUID = 1L;
    /**
     * Separator used both for joining on write and for splitting on read; an element that contains
     * it comes back as several elements, and an empty element comes back as none.
     */
    private final char delimiter;

    public DelimitedValuesConfigBeanProperty(String name, String initial, char delimiter) {
        this(name, initial, delimiter, null);
    }

    public DelimitedValuesConfigBeanProperty(String name, String initial, char delimiter, String bundleBase) {
        this(name, initial, delimiter, bundleBase, null);
    }

    public DelimitedValuesConfigBeanProperty(String name, String initial, char delimiter, String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider cl) {
        super(name, initial, STRING, bundleBase, cl);
        this.delimiter = delimiter;
    }

    public char getDelimiter() {
        return delimiter;
    }

    /**
     * Joins an Object[] the same way setValues does, so the stored form of an array is a delimited
     * string; any non-String element throws IllegalArgumentException.
     */
    protected Object validateArray(ConfigBean bean, Object values, int length) throws InvalidPropertyValueException {
        Object[] array = (Object[]) values;
        return convertToDelimited(Arrays.asList(array)).toString();
    }


    public String[] getValues(ConfigBean bean) {
        String value = (String) bean.getValue(getName());
        // No stored value reads as an empty array, not null.
        if (value == null) return new String[0];
        List values = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(value, "" + delimiter);
        while (tokenizer.hasMoreTokens()) {
            String s = tokenizer.nextToken();
            values.add(s);
        }
        return (String[]) values.toArray(new String[values.size()]);
    }


    public void setValues(ConfigBean configBean, String[] values) throws InvalidPropertyValueException {
        if (values == null) {
            configBean.setValue(this.getName(), null);
        } else {
            StringBuffer buffer = convertToDelimited(Arrays.asList(values));
            configBean.setValue(this.getName(), buffer.toString());
        }
    }

    private StringBuffer convertToDelimited(List values) {
        StringBuffer buffer = new StringBuffer();

        for (Iterator i = values.iterator(); i.hasNext();) {
            Object value = i.next();
            // A null entry also fails this check.
            if (!(value instanceof String))
                throw new IllegalArgumentException("Only string values accepted");

            String filePath = (String) value;
            buffer.append(filePath);
            buffer.append(delimiter);
        }
        return buffer;
    }

    public boolean hasElement(ConfigBean bean, String element) {
        String[] elements = getValues(bean);
        Set col = new HashSet(Arrays.asList(elements));
        return col.contains(element);
    }

    public void addElement(ConfigBean bean, String element) {
        String[] elements = getValues(bean);
        List l = new ArrayList(Arrays.asList(elements));
        // The new element goes at the end even if it is already present; a checked validation
        // failure from setValues is rethrown unchecked.
        l.add(element);
        String[] newArray = (String[]) l.toArray(new String[l.size()]);
        try {
            setValues(bean, newArray);
        } catch (InvalidPropertyValueException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * With allOccurences, every copy is removed while other duplicates and the original order are
     * kept. Without it, only the first occurrence is removed.
     */
    public void removeElement(ConfigBean bean, String element, boolean allOccurences) {
        String[] elements = getValues(bean);
        Collection col = new ArrayList(Arrays.asList(elements));
        // The singleton collection lets removeAll drop each entry equal to element in one pass.
        if (allOccurences) col.removeAll(Collections.singleton(element));
        else col.remove(element);
        String[] newArray = (String[]) col.toArray(new String[col.size()]);
        try {
            setValues(bean, newArray);
        } catch (InvalidPropertyValueException e) {
            throw new RuntimeException(e);
        }
    }


}
