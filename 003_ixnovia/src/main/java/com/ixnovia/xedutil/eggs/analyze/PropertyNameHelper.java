package com.ixnovia.xedutil.eggs.analyze;

import java.beans.Introspector;

/**
 * Pomocne metody pro ziskavani jmen ze stringovych reprezentaci getter/setter
 * metod
 */

public class PropertyNameHelper {

    private static final boolean USE_LONG_NAMES = false;

    /**
     * Ziska jmeno atributu ze jmena getter metody
     *
     * @return short name of property
     */
    public static String decodeGetter(String getterName) {
        // "is" is tested before "get"; Introspector.decapitalize keeps names starting with two
        // capitals, e.g. "getURL" gives "URL" and "isOpen" gives "open".
        if (getterName.startsWith("is")) {
            return Introspector.decapitalize(getterName.substring(2));
        } else if (getterName.startsWith("get")) {
            return Introspector.decapitalize(getterName.substring(3));
        } else {
            // Names that are not getters are reported on stderr and returned unchanged, not
            // rejected.
            System.err.println("PropertyNameHelper: Illegal getter name='" + getterName + "'");
            return getterName;
        }
    }

    /**
     * Ziska jmeno atributu ze jmena setter metody
     *
     * @return short name of property
     */
    public static String decodeSetter(String setterName) {
        if (setterName.startsWith("set")) {
            return Introspector.decapitalize(setterName.substring(3));
        } else {
            System.err.println("PropertyNameHelper: Illegal getter name='" + setterName + "'");
            return setterName;
        }
    }

    /**
     * Najdi nazev metody setter k property daneho short jmena
     *
     * @return Jmeno setter metody
     */
    public static String encodeSetter(String shortPropertyName) {
        // Throws on an empty name; only the first character is upper-cased, e.g. "name" gives
        // "setName".
        return "set" + Character.toUpperCase(shortPropertyName.charAt(0)) + shortPropertyName.substring(1);
    }

    public static String[] encodeGetters(String shortPropertyName, Class type) {
        String root = Character.toUpperCase(shortPropertyName.charAt(0)) + shortPropertyName.substring(1);
        if (Boolean.class == type || boolean.class == type) {
            // For Boolean and boolean both getter names are returned, "get" first, e.g. "open"
            // gives getOpen and isOpen.
            return new String[]{"get" + root, "is" + root};
        }
        return new String[]{"get" + root};
    }

    /**
     * Utvori nazev property podle default konvencnich pravidel
     */
    public static String createDefaultPropertyName(Class<?> declaringClass, String name) {
        // Returns the name as given; declaringClass is not used.
        return name;
    }
}
