package com.ixnovia.xedutil.eggs.analyze;

import com.ixnovia.xedutil.eggs.CannotConvertFromStringException;
import com.ixnovia.xedutil.eggs.CannotConvertToStringException;
import com.ixnovia.xedutil.eggs.ScalarConfigBeanProperty;

import java.util.Map;

/**
 * Konvertor prevadejici hodnotu z konfiguracni stringove formy
 * na hodnotu pro typeEnum ScalarConfigBeanProperty.TypeEnum a zpet
 */
public class NativeTypeEnumConvertor implements NativeConvertor<Object, String> {

    private final ScalarConfigBeanProperty.TypeEnum typeEnum;

    /**
     * Dodat konkretni typeEnum pro konverzi.
     * @param typeEnm typ pouzity pro konverzi
     */
    public NativeTypeEnumConvertor(ScalarConfigBeanProperty.TypeEnum typeEnm) {
        this.typeEnum = typeEnm;
    }

    /**
     * A conversion failure is printed and yields null instead of propagating, so callers cannot
     * tell a bad value from a missing one.
     */
    public Object getJavaValue(String configValue, Map sessions) {
        try {
            return typeEnum.fromString(configValue);
        } catch (CannotConvertFromStringException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Likewise, a failed conversion gives null after printing the stack trace.
     */
    public String getConfigValue(Object javaValue) {
        try {
            return typeEnum.toString(javaValue);
        } catch (CannotConvertToStringException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
