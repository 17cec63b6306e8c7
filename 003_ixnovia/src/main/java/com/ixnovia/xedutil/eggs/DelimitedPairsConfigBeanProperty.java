package com.ixnovia.xedutil.eggs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A property for key/value pairs represented as string in a delimited value form,
 * e.g. key=val;key2=val;key2=
 */
public class DelimitedPairsConfigBeanProperty extends DelimitedValuesConfigBeanProperty {
    private static final long serialVersionUID = 1L;

    /**
     * Pairs use '=' between key and value inside each delimited entry, so the delimiter should not
     * be '='.
     */
    public DelimitedPairsConfigBeanProperty(String name, String initial, char delimiter) {
        super(name, initial, delimiter);
    }

    public DelimitedPairsConfigBeanProperty(String name, String initial, char delimiter, String bundleBase) {
        this(name, initial, delimiter, bundleBase, null);
    }

    public DelimitedPairsConfigBeanProperty(String name, String initial, char delimiter, String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider clProv) {
        super(name, initial, delimiter, bundleBase, clProv);
    }


    /**
     * Parses each entry at its first '='. For example "a=1;b" gives a="1" and b with a null value.
     */
    public Properties getProperties(ConfigBean bean) {
        String[] pairs = getValues(bean);
        Properties props = new Properties();
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            int pos = pair.indexOf('=');
            String key, val;
            // When pos is 0, as in "=x", the whole entry becomes the key. That entry and any entry
            // without '=' have a null value, which Properties cannot hold, so they are not stored
            // and getProperty returns null for them.
            if (pos > 0) {
                key = pair.substring(0, pos);
                val = pair.substring(pos + 1);
            } else {
                key = pair;
                val = null;
            }
            if (val != null) {
                props.setProperty(key, val);
            }
        }
        return props;
    }


    /**
     * A null props clears the stored value. Entry order follows the Properties hash order, not
     * insertion order.
     */
    public void setProperties(ConfigBean bean, Properties props) throws InvalidPropertyValueException {
        if (props == null) {
            setValues(bean, null);
        } else {
            List pairs = new ArrayList();
            for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry) iterator.next();
                // Values that contain '=' or the delimiter are written unescaped, so reading them
                // back splits them differently.
                pairs.add(entry.getKey() + "=" + entry.getValue());
            }
            setValues(bean, (String[]) pairs.toArray(new String[pairs.size()]));
        }
    }

}
