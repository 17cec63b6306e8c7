package com.ixnovia.xedutil.eggs;

import com.ixnovia.xedutil.i18n.CurrentThreadLocale;
import com.ixnovia.xedutil.i18n.SupportedLocales;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * General utilities for config beans and related classes.
 *
 * @see ConfigBean ConfigBean - the class whose utilities are most of provided
 * here.
 */
public class ConfigBeanUtils {

    private static final Logger log = Logger.getLogger(ConfigBeanUtils.class.getName());

    /**
     * The attribute under which a list of frozen property names is stored.
     * Frozen properties are separated by ;. It is an internal xed-util
     * constant
     */
    private static final String FROZEN_LIST_ATTR = "___frozen";

    /**
     * The attribute under which the consistency hash of the bean is stored.
     * It is an internal xed-util constant
     */
    private static final String BEAN_HASH_ATTR = "___hash";

    /**
     * The tag under which extension beans are stored. It is an xed-util system
     * tag.
     */
    private static final String EXTBEAN_TAG = "extbean";

    /**
     * Load property values of specified bean from a mapping (filled with
     * property name/property value) stored in XML tag. Properties listed as
     * frozen in the mapping are frozen after their values are loaded.
     * <p/>
     * See {@link #storeBean(ConfigBean,Element)} for a storing method.
     *
     * @param bean a bean to be filled with values
     * @param root a root element of DOM subdocument that contains values
     * @throws InvalidPropertyValueException if property contains invalid
     *                                       value represented in the mapping
     */
    public static void loadBean(ConfigBean bean, Element root) throws InvalidPropertyValueException {
        // Delegates with an empty ignore set, so every property that has an attribute is loaded,
        // and every name in the frozen list is frozen.
        loadBean(bean, root, Collections.emptySet());
    }

    /**
     * Creates, initializes and returns a new instance of a bean of specified
     * descriptor, using values of properties stored in a mapping (filled with
     * property name/property value) stored in given XML tag.
     * <p/>
     * See {@link #storeBean(ConfigBean,Element)} for a storing method.
     *
     * @param descr a ConfigBeanDescriptor with given property metadata
     * @param root  a root element of DOM subdocument that contains values
     * @return a new, filled up bean
     * @throws InvalidPropertyValueException if property contains invalid
     *                                       value represented in the mapping
     */
    public static ConfigBean loadBean(ConfigBeanDescriptor descr, Element root) throws InvalidPropertyValueException {
        // A fresh mutable set is passed; nothing is ignored, so the new bean gets every stored
        // property.
        return loadBean(descr, root, new HashSet());
    }

    /**
     * Creates, initializes and returns a new instance of a bean of specified
     * descriptor, using values of properties stored in a mapping (filled with
     * property name/property value) stored in given XML tag.
     * <p/>
     * See {@link #storeBean(ConfigBean,Element)} for a storing method.
     *
     * @param descr  a ConfigBeanDescriptor with given property metadata
     * @param root   a root element of DOM subdocument that contains values
     * @param ignore names of properties that should not be loaded from the
     *               XML
     * @return a new, filled up bean
     * @throws InvalidPropertyValueException if property contains invalid
     *                                       value represented in the mapping
     */
    public static ConfigBean loadBean(ConfigBeanDescriptor descr, Element root, String[] ignore) throws InvalidPropertyValueException {
        // A null ignore array fails here in Arrays.asList, before any bean is created. Duplicate
        // names collapse in the set.
        return loadBean(descr, root, new HashSet(Arrays.asList(ignore)));
    }

    /**
     * Creates, initializes and returns a new instance of a bean of specified
     * descriptor, using values of properties stored in a mapping (filled with
     * property name/property value) stored in given XML tag.
     * <p/>
     * See {@link #storeBean(ConfigBean,Element)} for a storing method.
     *
     * @param descr  a ConfigBeanDescriptor with given property metadata
     * @param root   a root element of DOM subdocument that contains values
     * @param ignore names of properties that should not be loaded from the
     *               XML
     * @return a new, filled up bean
     * @throws InvalidPropertyValueException if property contains invalid
     *                                       value represented in the mapping
     */
    public static ConfigBean loadBean(ConfigBeanDescriptor descr, Element root, Set ignore) throws InvalidPropertyValueException {
        // The bean is created from the descriptor's defaults first; properties with no stored
        // attribute keep those defaults.
        ConfigBean bean = new ConfigBeanFactory().createBean(descr);
        loadBean(bean, root, ignore);
        return bean;
    }

    /**
     * Load property values of specified bean from a mapping (filled with
     * property name/property value) stored in XML tag. Properties listed as
     * frozen in the mapping are frozen after their values are loaded.
     * <p/>
     * See {@link #storeBean(ConfigBean,Element)} for a storing method.
     *
     * @param bean   a bean to be filled with values
     * @param root   a root element of DOM subdocument that contains values
     * @param ignore a set of names of properties that should not be loaded
     *               from the XML
     * @throws InvalidPropertyValueException if property contains invalid
     *                                       value represented in the mapping
     */
    public static void loadBean(ConfigBean bean, Element root, Set ignore) throws InvalidPropertyValueException {
        // Properties are driven by the descriptor, not by the attributes on root. Unknown
        // attributes, including the internal frozen and hash ones, are never read as properties.
        ConfigBeanProperty props[] = bean.getDescriptor().getPropertyInfos();
        for (int i = 0; i < props.length; i++) {
            ConfigBeanProperty prop = props[i];
            if (ignore.contains(prop.getName())) {
                continue;
            }
            String attrValue;
            // The hasAttribute check is needed because DOM getAttribute returns "" for a missing
            // attribute. Without it, a missing attribute would be handed to fromString as an empty
            // value.
            if (root.hasAttribute(prop.getName())) {
                attrValue = root.getAttribute(prop.getName());
            } else {
                attrValue = null;
            }
            if (attrValue != null) {
                Object val = null;
                try {
                    // A conversion failure is only logged and the property keeps its prior value.
                    // One bad attribute does not stop the rest of the bean from loading.
                    val = prop.fromString(attrValue);
                } catch (CannotConvertFromStringException e) {
                    log.warning("Cannot convert from string represenation" + prop.getName() + " property. Bad value " + e.getBadValue() + ". Reason: " + e.getCause());
                }
                // A null result, for example a date type given "", leaves the existing value in
                // place instead of clearing it.
                if (val != null) {
                    prop.setValue(bean, val);
                }
            }
        }
        // Freeze what must be frozen
        Set<String> frozen = getFrozen(root);
        // Freezing runs only after all values are set, so frozen properties still get their stored
        // values first.
        if (frozen != null) {
            for (String frp : frozen) {
                // Names come from the stored frozen list. A name the descriptor does not know
                // is skipped.
                ConfigBeanProperty prop = bean.getDescriptor().getPropertyInfo(frp);
                // Ignored properties are neither loaded nor frozen, keeping the ignore set
                // symmetric for both steps.
                if (prop == null || ignore.contains(prop.getName())) {
                    continue;
                }
                prop.freeze(bean);
            }
        }
        // Load & compare hash
        String beanHashS = root.getAttribute(BEAN_HASH_ATTR);
        // DOM returns "" for a missing attribute, so an absent hash and an empty hash are treated
        // alike and the bean's validity is left unchanged.
        if (beanHashS == null || "".equals(beanHashS)) {
            // No stored hash, nothing to compare.
        } else {
            // The hash is compared as its decimal string form, the same form storeBean writes. For
            // example, hash 42 is written and compared as "42".
            String curBeanHash = "" + bean.getConsistencyHash();
            if (!beanHashS.equals(curBeanHash)) {
                // A mismatch only marks the bean invalid. The loaded values stay in place.
                bean.setValid(false);
            }
        }
        // Load extension beans
        NodeList extBeanElems = root.getElementsByTagName(EXTBEAN_TAG);
        for (int i = 0; i < extBeanElems.getLength(); i++) {
            Element extBeanElem = (Element) extBeanElems.item(i);
            if (extBeanElem.getParentNode() != root) {
                continue;
            }
            String extName = extBeanElem.getAttribute("name");
            ConfigBean extBean = (ConfigBean) bean.getExtension(ConfigBean.class.getName(), extName);
            // Extensions are looked up on the already existing bean. A stored extbean whose name
            // the bean has no extension for is skipped, never created.
            if (extBean != null) {
                // Extension beans are loaded with no ignore set, so the caller's ignore names do
                // not apply to them.
                loadBean(extBean, extBeanElem, Collections.emptySet());
            }
        }
    }

    /**
     * Extract the frozen attributes from the XML element.
     *
     * @param root the root of the mapping that contains the frozen
     *             attributes list
     * @return a set of names of frozen properties; returns null if nothing
     *         in stored
     */
    private static Set<String> getFrozen(Element root) {
        // Format is names each followed by ';', for example "a;b;", as written by storeBean.
        String fattr = root.getAttribute(FROZEN_LIST_ATTR);
        // Returns null rather than an empty set for no frozen list; the caller checks for null.
        if (fattr == null || "".equals(fattr)) {
            // Nothing is frozen.
            return null;
        }

        // StringTokenizer skips empty tokens, so a trailing or doubled ';' produces no empty name.
        StringTokenizer tk = new StringTokenizer(fattr, ";");
        Set<String> frozen = new HashSet<String>();
        while (tk.hasMoreTokens()) {
            String propName = tk.nextToken();
            frozen.add(propName);
        }

        return frozen;
    }

    /**
     * Stores values of the bean properties in an XML mapping (filled with
     * property name/property value) under given DOM element.
     * <p/>
     * See {@link #loadBean(ConfigBean,Element)} for a loading method.
     *
     * @param bean a bean whose property values are to be stored
     * @param root the root of the mapping where the properties are to be
     *             stored
     * @return the root to where the bean properties are stored
     */
    public static Element storeBean(ConfigBean bean, Element root) {
        // Stores every property, dirty or not, with no names ignored.
        return storeBean(bean, root, new HashSet());
    }

    /**
     * Stores values of the bean properties in an XML mapping (filled with
     * property name/property value) under given DOM element.
     * <p/>
     * See {@link #loadBean(ConfigBean,Element)} for a loading method.
     *
     * @param bean   a bean whose property values are to be stored
     * @param root   the root of the mapping where the properties are to be
     *               stored
     * @param ignore names of properties that should not be stored in the XML
     * @return the root to where the bean properties are stored
     */
    public static Element storeBean(ConfigBean bean, Element root, String[] ignore) {
        // A null ignore array fails in Arrays.asList before anything is written.
        return storeBean(bean, root, new HashSet(Arrays.asList(ignore)));
    }

    /**
     * Stores values of the bean properties in an XML mapping (filled with
     * property name/property value) under given DOM element.
     * <p/>
     * See {@link #loadBean(ConfigBean,Element)} for a loading method.
     *
     * @param bean   a bean whose property values are to be stored
     * @param root   the root of the mapping where the properties are to be
     *               stored
     * @param ignore names of properties that should not be stored in the XML
     * @return the root to where the bean properties are stored
     */
    public static Element storeBean(ConfigBean bean, Element root, Set ignore) {
        return storeBean(bean, root, ignore, false);
    }

    /**
     * Stores values of the bean properties in an XML mapping (filled with
     * property name/property value) under given DOM element.
     * <p/>
     * See {@link #loadBean(ConfigBean,Element)} for a loading method.
     *
     * @param bean      a bean whose property values are to be stored
     * @param root      the root of the mapping where the properties are to be
     *                  stored
     * @param ignore    names of properties that should not be stored in the XML
     * @param dirtyOnly mark only dirty properties? See
     *                  {@link ConfigBeanProperty#isDirty(ConfigBean)}
     * @return the root to where the bean properties are stored
     */
    public static Element storeBean(ConfigBean bean, Element root, Set ignore, boolean dirtyOnly) {
        StringBuffer frozenList = new StringBuffer();
        // The property list comes from the mapper's descriptor, while extensions below come from
        // bean.getDescriptor().
        ConfigBeanProperty props[] = bean.getMapper().getDescriptor().getPropertyInfos();
        for (int i = 0; i < props.length; i++) {
            ConfigBeanProperty prop = props[i];
            // With dirtyOnly, clean properties are skipped entirely: they are not written, not
            // listed as frozen, and not cleaned.
            if (dirtyOnly && !prop.isDirty(bean)) {
                continue;
            }
            if (ignore.contains(prop.getName())) {
                continue;
            }
            if (prop.isFrozen(bean)) {
                // Each name is followed by ';', for example "a;b;", which getFrozen splits back
                // into names.
                frozenList.append(prop.getName()).append(';');
            }
            String val = null;
            try {
                // A conversion failure is only logged and the attribute is not written. The
                // property is still cleaned below.
                val = prop.toString(prop.getValue(bean));
            } catch (CannotConvertToStringException e) {
                log.warning("Cannot convert to string represenation" + prop.getName() + " property. Bad value " + e.getBadValue() + ". Reason: " + e.getCause());
            }
            // A null string form writes no attribute, so a property whose value converts to null
            // is left out of the XML. Any attribute already on root stays as it was.
            if (val != null) {
                root.setAttribute(prop.getName(), val);
            }
            // Cleaning happens after writing, so a later dirtyOnly store skips this property until
            // it changes again.
            prop.clean(bean);
        }
        String frozenAttrVal = frozenList.toString();
        // The frozen attribute is written only when at least one stored property is frozen.
        // Otherwise any existing frozen attribute on root is left as it was.
        if (!"".equals(frozenAttrVal)) {
            root.setAttribute(FROZEN_LIST_ATTR, frozenAttrVal);
        }
        // The hash is always written, even when dirtyOnly skipped every property, so a later load
        // compares against the bean as it is now.
        root.setAttribute(BEAN_HASH_ATTR, "" + bean.getConsistencyHash());
        // Extension beans are stored under the names of the descriptor's extensions.
        Collection<String> exts = bean.getDescriptor().getExtensionInstanceNames(ConfigBeanDescriptor.class.getName());
        for (String extName : exts) {
            // Each call appends new extbean children and never removes old ones, so storing twice
            // into the same root duplicates them.
            Element extRoot = root.getOwnerDocument().createElement(EXTBEAN_TAG);
            extRoot.setAttribute("name", extName);
            root.appendChild(extRoot);
            ConfigBean extBean = (ConfigBean) bean.getExtension(ConfigBean.class.getName(), extName);
            // A null extension bean for a listed name fails inside the recursive call. Ignore and
            // dirtyOnly are not passed on to extension beans.
            storeBean(extBean, extRoot, Collections.emptySet());
        }
        return root;
    }

    /**
     * Checks, if provided thing is localized - i.e. name, description and
     * icon are mapped to locales.
     *
     * @param thing thing to be checked if it is localized
     * @return true, if thing is localized
     */
    public static boolean isLocalized(Extendable thing) {
        // Localization is detected only by an extension named "i18n" under the ConfigBean key,
        // which is the one localize installs.
        ConfigBean i18nBean = (ConfigBean) thing.getExtension(ConfigBean.class.getName(), "i18n");
        return i18nBean != null;
    }

    /**
     * Adds to provided thing (most likely bean) extension containing
     * localized descriptor of this bean; name, description and icon are
     * mapped to the bundle. Provides also preloading of the properties. Using
     * this method will guarantee consistent, Locale dependent description of
     * the original thing, and will not override the default, immutable
     * descriptor.
     *
     * @param thing      thing to be extended by localized descriptor
     * @param i18nKey    keybase for the bundle (i18nKey + .name/.icon/etc.)
     * @param bundleBase a base for bundle name describing bundle which
     *                   contains localized values of features of provided
     *                   LangFramework upon which the framework works;
     *                   bundleBase is a name of concrete resource bundle
     */
    public static void localize(Extendable thing, String i18nKey, String bundleBase) {
        // Uses no class loader provider and preloads all supported locales.
        localize(thing, i18nKey, bundleBase, null);
    }

    /**
     * Adds to provided thing (most likely bean) extension containing
     * localized descriptor of this bean; name, description and icon are
     * mapped to the bundle. Provides also preloading of the properties. Using
     * this method will guarantee consistent, Locale dependent description of
     * the original thing, and will not override the default, immutable
     * descriptor.
     *
     * @param thing      thing to be extended by localized descriptor
     * @param i18nKey    keybase for the bundle (i18nKey + .name/.icon/etc.)
     * @param bundleBase a base for bundle name describing bundle which
     *                   contains localized values of features of provided
     *                   LangFramework upon which the framework works;
     *                   bundleBase is a name of concrete resource bundle
     * @param i18nCLProvider provider of the class loader used to load the bundle
     */
    public static void localize(Extendable thing, String i18nKey, String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider i18nCLProvider) {
        localize(thing, i18nKey, bundleBase, i18nCLProvider, true);
    }

    /**
     * Adds to provided thing (most likely bean) extension containing
     * localized descriptor of this bean; name, description and icon are
     * mapped to the bundle. It is possible not to preload the properties.
     * Using this method will guarantee consistent, Locale dependent
     * description of the original thing, and will not override the original,
     * immutable descriptor.
     *
     * @param thing      thing to be extended by localized descriptor
     * @param i18nKey    keybase for the bundle (i18nKey + .name/.icon/etc.)
     * @param bundleBase a base for bundle name describing bundle which
     *                   contains localized values of features of provided
     *                   LangFramework upon which the framework works;
     *                   bundleBase is a name of concrete resource bundle
     * @param i18nCLProvider provider of the class loader used to load the bundle
     * @param preload  whether to preload values for SupportedLocales
     */
    public static void localize(Extendable thing, String i18nKey, String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider i18nCLProvider, boolean preload) {
        // The four property names must match the feature names used by the getLocalized* and
        // setLocalizedFeature lookups: "name", "description", "icon" and "small-icon".
        I18NConfigBeanProperty i18nName = new ScalarConfigBeanProperty("name", null, ScalarConfigBeanProperty.STRING, bundleBase, i18nCLProvider);
        I18NConfigBeanProperty i18nDescr = new ScalarConfigBeanProperty("description", null, ScalarConfigBeanProperty.STRING, bundleBase, i18nCLProvider);
        I18NConfigBeanProperty i18nIcon = new I18NIconProperty("icon", bundleBase, i18nCLProvider);
        I18NConfigBeanProperty i18nSmallIcon = new I18NIconProperty("small-icon", bundleBase, i18nCLProvider);
        ConfigBeanDescriptor i18nDescriptor = new ConfigBeanDescriptor(new ConfigBeanProperty[]{i18nName, i18nDescr, i18nIcon, i18nSmallIcon},
                                                                       "I18N properties");
        ConfigBean i18nBean = new ConfigBeanFactory().createBean(i18nDescriptor);
        try {
            // Every feature takes the same key base; the bundle key for each feature is derived
            // from it.
            i18nName.setValue(i18nBean, i18nKey);
            i18nDescr.setValue(i18nBean, i18nKey);
            i18nIcon.setValue(i18nBean, i18nKey);
            i18nSmallIcon.setValue(i18nBean, i18nKey);
        } catch (InvalidPropertyValueException e) {
            // A rejected key is rethrown unchecked, so callers of localize do not declare the
            // checked exception.
            throw new RuntimeException(e);
        }
        if (preload) {
            // Preloading fills values for every supported locale now, not on first lookup.
            i18nName.preload(i18nBean, SupportedLocales.getLocales(), null);
            i18nDescr.preload(i18nBean, SupportedLocales.getLocales(), null);
            i18nIcon.preload(i18nBean, SupportedLocales.getLocales(), null);
            i18nSmallIcon.preload(i18nBean, SupportedLocales.getLocales(), null);
        }
        // Replaces any earlier "i18n" extension, so localizing twice keeps only the latest bundle
        // settings.
        thing.extend(ConfigBean.class.getName(), "i18n", i18nBean);
    }

    /**
     * Sets a localized feature of provided thing - if it has been localized.
     *
     * @param thing   thing whose feature is to be set
     * @param locale  locale to which the localized feature should be mapped
     * @param feature name of the extension to be set
     * @param value   value of the extension to be set
     */
    public static void setLocalizedFeature(Extendable thing, Locale locale, String feature, String value) {
        // A thing that was never localized is silently left unchanged.
        ConfigBean i18nBean = (ConfigBean) thing.getExtension(ConfigBean.class.getName(), "i18n");
        if (i18nBean == null) {
            return;
        }
        // A feature name that is not one of the i18n properties is ignored rather than reported.
        I18NConfigBeanProperty i18nProp = (I18NConfigBeanProperty) i18nBean.getDescriptor().getPropertyInfo(feature);
        if (i18nProp == null) {
            return;
        }
        // The value is only cached for this locale on the i18n bean. The bundle itself is not
        // written.
        i18nProp.cacheLocalizedValue(i18nBean, locale, value, null);
    }

    /**
     * Returns a localized feature of provided thing - if it has been
     * localized, and provides given locale. If it has not been localized,
     * provides passed default value.
     *
     * @param thing
     * @param locale       locale for which the feature must have value
     * @param feature      name of the property
     * @param defaultValue value to be returned if thing has not been
     *                     localized, or there is no value of the property for
     *                     given locale
     * @return the value of the property for given Locale, or default value
     *         otherwise.
     */
    public static String getLocalizedFeature(Extendable thing, Locale locale, String feature, String defaultValue) {
        ConfigBean i18nBean = (ConfigBean) thing.getExtension(ConfigBean.class.getName(), "i18n");
        if (i18nBean == null) {
            return defaultValue;
        }
        I18NConfigBeanProperty i18nProp = (I18NConfigBeanProperty) i18nBean.getDescriptor().getPropertyInfo(feature);
        if (i18nProp == null) {
            return defaultValue;
        }
        // Any missing step falls back to defaultValue: no i18n extension, an unknown feature, or
        // no value for the locale.
        String value = i18nProp.getValueRepresentation(i18nBean, locale);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Returns a name of the provided thing for given Locale - if thing has
     * been localized, and a default value if non-localized, or no value
     * associated for given Locale. The name is a part of the descriptor of a
     * bean - it is used to provide short, i18n friendly descriptions of the
     * configuration things. Usually shown as an additional name for the
     * beans
     *
     * @param thing
     * @param locale       locale for which the feature (name) must have value
     * @param defaultValue value to be returned if thing has not been
     *                     localized, or there is no value of the property for
     *                     given locale
     * @return the name of the thing for given Locale, or default value
     *         otherwise
     */
    public static String getLocalizedName(Extendable thing, Locale locale, String defaultValue) {
        return getLocalizedFeature(thing, locale, "name", defaultValue);
    }

    /**
     * Returns a description of the provided thing for given Locale - if thing
     * has been localized, and a default value if non-localized, or no value
     * associated for given Locale. The description is a part of the
     * descriptor of a bean - it is used to provide longer, i18n friendly
     * descriptions of the configuration things. Sometimes it is a tooltip of
     * a GUI element representing the bean; sometimes is is an additional line
     * under the name.
     *
     * @param thing
     * @param locale       locale for which the feature (description) must have
     *                     value
     * @param defaultValue value to be returned if thing has not been
     *                     localized, or there is no value of the property for
     *                     given locale
     * @return the description of the thing for given Locale, or default value
     *         otherwise
     */
    public static String getLocalizedDescription(Extendable thing, Locale locale, String defaultValue) {
        return getLocalizedFeature(thing, locale, "description", defaultValue);
    }

    /**
     * Returns an icon of the provided thing for given Locale - if thing has
     * been localized, and a default value if non-localized, or no value
     * associated for given Locale. The icon is a part of the descriptor of a
     * bean - it is used to provide graphical representations of the
     * configuration things.
     *
     * @param thing
     * @param locale      locale for which the feature (icon) must have value
     * @param defaultIcon value to be returned if thing has not been
     *                    localized, or there is no value of the property for
     *                    given locale
     * @return the icon of the thing for given Locale, or default value
     *         otherwise
     */
    public static ImageIcon getLocalizedIcon(Extendable thing, Locale locale,
                                             ImageIcon defaultIcon) {

        return getLocalizedIcon(thing, locale, "icon", defaultIcon);
    }

    /**
     * Same lookup as getLocalizedIcon, but for the "small-icon" feature.
     */
    public static ImageIcon getLocalizedSmallIcon(Extendable thing, Locale locale,
                                                  ImageIcon defaultIcon) {

        return getLocalizedIcon(thing, locale, "small-icon", defaultIcon);
    }

    /**
     * The cast assumes the named feature is an I18NIconProperty. Passing a string feature such as
     * "name" throws ClassCastException instead of returning the default.
     */
    public static ImageIcon getLocalizedIcon(Extendable thing, Locale locale,
                                             String iconFetaureName, ImageIcon defaultIcon) {

        ConfigBean i18nBean = (ConfigBean) thing.getExtension(ConfigBean.class.getName(), "i18n");
        if (i18nBean == null) {
            return defaultIcon;
        }
        I18NIconProperty i18nIconProp = (I18NIconProperty) i18nBean.getDescriptor().getPropertyInfo(iconFetaureName);
        if (i18nIconProp == null) {
            return defaultIcon;
        }
        ImageIcon icon = i18nIconProp.getLocalizedIcon(i18nBean, locale, null);
        if (icon == null) {
            return defaultIcon;
        }
        return icon;
    }

    /**
     * Returns a name of the provided thing for Locale set by provided
     * CurrentThreadLocale - if thing has been localized, and a default value
     * if non-localized, or no value associated with given Locale. The name is
     * a part of the descriptor of a bean - it is used to provide short, i18n
     * friendly descriptions of the configuration things. Usually shown as an
     * additional name for the beans. Calls
     * getLocalizedName(thing,CurrentThreadLocale.getLocale(),defaultValue).
     *
     * @param thing
     * @param defaultValue value to be returned if thing has not been
     *                     localized, or there is no value of the property for
     *                     given locale
     */
    public static String getLocalizedName(Extendable thing, String defaultValue) {
        // Uses the locale set for the current thread, so results can differ from thread to thread.
        return getLocalizedName(thing, CurrentThreadLocale.getLocale(), defaultValue);
    }

    /**
     * Returns a description of the provided thing for Locale set by provided
     * CurrentThreadLocale - if thing has been localized, and a default value
     * if non-localized, or no value associated for given Locale. The
     * description is a part of the descriptor of a bean - it is used to
     * provide longer, i18n friendly descriptions of the configuration
     * things. Sometimes it is a tooltip of a GUI element representing the
     * bean; sometimes is is an additional line under the name. Calls
     * getLocalizedDescription
     * (thing,CurrentThreadLocale.getLocale(),defaultValue).
     *
     * @param thing
     * @param defaultValue value to be returned if thing has not been
     *                     localized, or there is no value of the property for
     *                     given locale
     */
    public static String getLocalizedDescription(Extendable thing, String defaultValue) {
        return getLocalizedDescription(thing, CurrentThreadLocale.getLocale(), defaultValue);
    }

    /**
     * Returns an icon of the provided thing for Locale set by provided
     * CurrentThreadLocale- if thing has been localized, and a default
     * value if non-localized, or no value associated with given Locale. The
     * icon is a part of the descriptor of a bean - it is used to provide
     * graphical representations of the configuration things. Calls
     * getLocalizedIcon(thing,CurrentThreadLocale.getLocale(),defaultValue).
     *
     * @param thing
     * @param defaultIcon value to be returned if thing has not been
     *                    localized, or there is no value of the property for
     *                    given locale
     * @return the icon of the thing for given Locale, or default value
     *         otherwise
     */
    public static ImageIcon getLocalizedIcon(Extendable thing,
                                             ImageIcon defaultIcon) {
        return getLocalizedIcon(thing, CurrentThreadLocale.getLocale(),
                                defaultIcon);
    }

    /**
     * Provides a Locale-dependent representation of value of given property
     * (if available) - it is used to output language-dependent property name
     * or value. Provides a localized representation of a value of given
     * property - if property is internationalized, and default value if it is
     * not internationalized.
     *
     * @param prop                property who's value is to be returned; possibly an I18NConfigBeanProperty
     * @param value               the value of the property to be represented
     * @param locale              the locale for which a value of the property is to be returned
     * @param defaultFeatureValue value/object which's (non-localized) toString representation is used as a default
     * @return the locale-dependent value of this property, or default value
     *         if property is not I18NConfigBeanProperty or it contains no value for
     *         given locale
     * @throws CannotConvertToStringException if non-localized version can not
     *                                        be converted to string representation.
     */
    public static String getLocalizedValueRepresentation(ConfigBeanProperty prop,
                                                         Object value,
                                                         Locale locale,
                                                         Object defaultFeatureValue) throws CannotConvertToStringException {
        return getLocalizedValueFeature(prop, value, null, locale, defaultFeatureValue);
    }

    /**
     * Provides a Locale-dependent representation of a given feature of given
     * property (if available). Provides a localized representation of a value
     * of given property - if property is internationalized, and default value
     * if it is not internationalized.
     *
     * @param prop                property for a feature of which a value is to be returned; possibly an I18NConfigBeanProperty
     * @param value               the value of the property for which a feature is to be provided
     * @param feature             the feature for which a value is to be returned; if null, the value of the property itself is returned
     * @param locale              the locale for which a value of the feature is to be returned
     * @param defaultFeatureValue value/object which's (non-localized) toString representation is used as a default value of the feature
     * @return locale-dependent value of this feature, or default value if
     *         property is not I18NConfigBeanProperty or it contains no value for given
     *         locale
     * @throws CannotConvertToStringException if non-localized version can not
     *                                        be converted to String representation.
     */
    public static String getLocalizedValueFeature(ConfigBeanProperty prop,
                                                  Object value,
                                                  String feature,
                                                  Locale locale,
                                                  Object defaultFeatureValue) throws CannotConvertToStringException {
        String fv;
        if (prop instanceof I18NConfigBeanProperty) {
            // Localized lookup is tried only for i18n properties. A null result, including a null
            // feature with no localized value, falls back below.
            fv = ((I18NConfigBeanProperty) prop).getLocalizedFeature(value, locale, feature);
        } else {
            fv = null;
        }
        if (fv != null) {
            return fv;
        }
        // The fallback converts defaultFeatureValue, not value, through the property's own
        // toString. Conversion errors propagate to the caller.
        return prop.toString(defaultFeatureValue);
    }


    /**
     * Localizes this ConfigBeanDescriptor and all its properties, and setups
     * bundleBase and class loader provider of its properties of type
     * I18NConfigBeanProperty.
     *
     * @param desc           descriptor which's bundleBase & clProvider are to be set
     * @param bundleBase     value for the bundleBase
     * @param i18nCLProvider value for the class loader provider
     */
    public static void localizeDescriptor(ConfigBeanDescriptor desc, String bundleBase, I18NConfigBeanProperty.ClassLoaderProvider i18nCLProvider) {
        ConfigBeanProperty[] props = desc.getPropertyInfos();
        // The descriptor is localized under its own name as key. Each property is localized under
        // its own property name, so property keys are not qualified by the descriptor name.
        localize(desc, desc.getName(), bundleBase, i18nCLProvider);
        for (int i = 0; i < props.length; i++) {
            ConfigBeanProperty prop = props[i];
            localize(prop, prop.getName(), bundleBase, i18nCLProvider);
            if (prop instanceof I18NConfigBeanProperty) {
                ((I18NConfigBeanProperty) prop).setDefaultBundleBase(bundleBase);
                ((I18NConfigBeanProperty) prop).setDefaultClassLoaderProvider(i18nCLProvider);
                // Enum options are preloaded only after the bundle base and class loader provider
                // are set, since preloading uses them.
                if (prop instanceof EnumConfigBeanProperty) {
                    ((EnumConfigBeanProperty) prop).preloadOptions(
                        SupportedLocales.getLocales());
                }
            }
        }

    }

    /**
     * Creates an egg's clone whose bean is adopted.
     *
     * @param egg Egg to be cloned.
     * @return The clone.
     */
    public static ConfigEgg cloneEgg(ConfigEgg egg) {
        // The clone gets a new bean with the same id and the same descriptor, then takes over the
        // source bean's state through adopt. Mandatory names are not copied.
        ConfigEgg clone = new ConfigEgg(egg.getDescriptor(), egg.getBean().getId());
        clone.getBean().adopt(egg.getBean());
        return clone;
    }
}
