/*
 * Holds one alternative property per factory and forwards type, validation and string conversion
 * to the alternative currently selected. Alternatives are keyed by the scalar type's text for
 * scalar properties, or by class name otherwise, and the first factory's key is selected at
 * construction. The string form puts the key and a semicolon in front of the value, so fromString
 * switches the selection to the key it carries before parsing the rest. setInitialValue selects
 * the alternative whose factory masters the exact class of the given value.
 */
package com.ixnovia.xedutil.eggs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class holds several alternative properties and delegates to the
 * currently selected one.
 *
 */
public class ChameleonProperty extends ConfigBeanProperty {
    
    private static final Logger logger = Logger.getLogger(ChameleonProperty.class.getName());

	private static final long serialVersionUID = 1715253528363689785L;

	/**
	 * Both maps are filled together in the constructor; if two factories yield the same key, the
	 * later one replaces the earlier in key2fact and only the later is reachable by key.
	 */
	private final Map<ConfigBeanPropertyFactory, ConfigBeanProperty> alternatives = new HashMap<ConfigBeanPropertyFactory, ConfigBeanProperty>();
    
    private final Map<String, ConfigBeanPropertyFactory> key2fact = new HashMap<String, ConfigBeanPropertyFactory>();
    
    private String currentAlternative;


    public ChameleonProperty(String name, List<ConfigBeanPropertyFactory> masters, Property annotation, Class type) {
        super(name, null);
        String first = null;
        for (ConfigBeanPropertyFactory master : masters) {
            ConfigBeanProperty prop = master.createProperty(name, annotation, null, type);
            String key = resolveKey(prop);
            // The first key comes from the first factory in list order; an empty list leaves the
            // selection null.
            if (first == null) {
                first = key;
            }
            alternatives.put(master, prop);
            key2fact.put(key, master);
        }
        currentAlternative = first;
    }


    private String resolveKey(ConfigBeanProperty master) {
        String key;
        if (master instanceof ScalarConfigBeanProperty) {
            key = ((ScalarConfigBeanProperty)master).getScalarType().toString();
        } else {
            key = master.getClass().getName();
        }
        return key;
    }
    
    
    @Override
    public void setInitialValue(Object initial) throws InvalidPropertyValueException {
        // A null initial value keeps the current alternative.
        if(initial == null) {
            super.setInitialValue(null);
            return;
        }
        
        String nextAlternative = null;
        if (initial != null) {
            for (ConfigBeanPropertyFactory master : alternatives.keySet()) {
                // Matching uses exact class identity, so a subclass of the mastered class does not
                // match, and a factory returning null never matches; iteration follows HashMap
                // order, so it is unspecified which of two factories mastering the same class
                // wins.
                if (master.getMasteredClass() == initial.getClass()) {
                    nextAlternative = resolveKey(alternatives.get(master));
                    break;
                }
            }
        }
        // With no match, only a warning is logged: neither the alternative nor the initial value
        // changes.
        if (nextAlternative == null) {
            logger.warning("Cannot find a master property in the chameleon for " + initial + " initial value");
        } else {
            currentAlternative = nextAlternative;
            super.setInitialValue(initial);
        }
    }
    
    @Override
    protected Object validateArray(ConfigBean bean, Object values, int length) throws InvalidPropertyValueException {
        return getAlternativeProperty().validateArray(bean, values, length);
    }

    public Set<String> getAlternatives() {
        return key2fact.keySet();
    }
    
    
    @Override
    public Object validate(Object value) throws InvalidPropertyValueException {
        return getAlternativeProperty().validate(value);
    }
    
    
    public void setAlternative(String key) {
        // Only keys built in the constructor are accepted.
        if (!key2fact.keySet().contains(key)) {
            throw new IllegalArgumentException(key + " alternative does not exist.");
        }
        currentAlternative = key;
    }
    
    
    public String getAlternative() {
        return currentAlternative;
    }
    
    
    public ConfigBeanProperty getAlternativeProperty() {
        return getAlternativeProperty(currentAlternative);
    }
    
    
    public ConfigBeanProperty getAlternativeProperty(String key) {
        return alternatives.get(key2fact.get(key));
    }
    
    
    @Override
    public Class getType() {
        return getAlternativeProperty().getType();
    }

    
    @Override
    public String toString(Object value) throws CannotConvertToStringException {
        if (value == null) return null;
        // For example, key "K" and an alternative that renders the value as "x" give "K;x".
        return currentAlternative + ';' + getAlternativeProperty().toString(value);
    }
    

    @Override
    public Object fromString(String svalue) throws CannotConvertFromStringException {
        if (svalue == null) return null;
        int index = svalue.indexOf(';');
        // Rejects both a missing semicolon (index -1) and an empty key (index 0); only the first
        // semicolon splits, so the value part may contain more semicolons.
        if (index <= 0) {
            throw new CannotConvertFromStringException(new IllegalArgumentException("Bad format - leading alternative key is missing."), this, svalue);
        }
        String alt = svalue.substring(0, index);
        // Parsing changes the selection on this property itself; an unknown key throws
        // IllegalArgumentException rather than CannotConvertFromStringException.
        setAlternative(alt);
        svalue = svalue.substring(index + 1);
        return getAlternativeProperty().fromString(svalue);
    }

}
