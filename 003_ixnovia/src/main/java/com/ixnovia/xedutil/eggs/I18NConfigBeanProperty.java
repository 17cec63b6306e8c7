/*
 * Looks up localized text for a property value in ResourceBundles and keeps an optional
 * per-instance cache of texts per locale. getLocalizedFeature asks lookupCache for the closest
 * cached locale first, and only on a miss loads the bundle through getLocalizedFeatureInternal.
 * Texts found that way are not stored, so only preload and cacheLocalizedValue fill the cache.
 * Both paths share the key from constructKeyForLocalizedFeature, and subclasses can vary the
 * bundle base and class loader per value and feature, or return richer entries from createEntry.
 */
package com.ixnovia.xedutil.eggs;

import com.ixnovia.xedutil.i18n.CurrentThreadLocale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class I18NConfigBeanProperty extends ConfigBeanProperty {
  private static final Logger logger = Logger.getLogger(I18NConfigBeanProperty.class.getName());
  private static final long serialVersionUID = 1L;
  private String bundleBase;
  private ClassLoaderProvider clprov;
  /**
   * Maps a lookup key to the LocaleEntry objects added for it, one per preload or
   * cacheLocalizedValue result, repeats for the same locale included.
   */
  private final Map cache = new HashMap();

  public I18NConfigBeanProperty(String name, String bundleBase, Object initial) {
    this(name, bundleBase, initial, null);
  }

  public I18NConfigBeanProperty(String name, String bundleBase, Object initial,
      ClassLoaderProvider clprov) {
    super(name, initial);
    this.bundleBase = bundleBase == null ? "" : bundleBase;
    this.clprov = clprov;
  }

  public I18NConfigBeanProperty(String name, String baseClass) {
    this(name, baseClass, (Object) null);
  }

  /**
   * The class's fully qualified name becomes the bundle base, so class a.b.Labels loads bundle
   * a.b.Labels and its locale variants.
   */
  public I18NConfigBeanProperty(String name, Class baseClass) {
    this(name, baseClass.getName(), (Object) null);
  }

  protected String getBundleBase(Object value, String feature) {
    return bundleBase;
  }

  public void setDefaultBundleBase(String bundleBase) {
    this.bundleBase = bundleBase;
  }

  protected ClassLoaderProvider getClassLoaderProvider(Object value, String feature) {
    return clprov;
  }

  public void setDefaultClassLoaderProvider(ClassLoaderProvider clprov) {
    this.clprov = clprov;
  }

  /**
   * The text is the localized value with no feature, for the thread's current locale, and it is
   * null when neither the cache nor the bundle has the key.
   */
  public String getValueRepresentation(ConfigBean bean) {
    return getValueRepresentation(bean, CurrentThreadLocale.getLocale());
  }

  public String getValueRepresentation(ConfigBean bean, Locale locale) {
    return getValueRepresentation(getValue(bean), locale);
  }

  public String getValueRepresentation(Object value, Locale locale) {
    return getLocalizedFeature(value, locale, null);
  }

  public String getValueRepresentation(Object value) {
    return getValueRepresentation(value, CurrentThreadLocale.getLocale());
  }

  public String getLocalizedFeature(Object value, String feature) {
    return getLocalizedFeature(value, CurrentThreadLocale.getLocale(), feature);
  }

  public String getLocalizedFeature(Object value, Locale locale, String feature) {
    LocaleEntry entry = lookupCache(value, locale, feature);
    // A cached entry wins even when its localizedValue is null, and then no bundle lookup is made.
    if (entry != null) return entry.localizedValue;
    return getLocalizedFeatureInternal(value, locale, feature);
  }

  protected LocaleEntry lookupCache(Object value, Locale locale, String feature) {
    String key = constructKeyForLocalizedFeature(value, feature);
    TreeMap res = new TreeMap();
    List vals = (List) cache.get(key);
    if (vals != null) {
      for (Iterator iterator = vals.iterator(); iterator.hasNext();) {
        LocaleEntry localeEntry = (LocaleEntry) iterator.next();
        int comp = compareLocales(localeEntry.locale, locale);
        if (comp < 3) res.put(new Integer(comp), localeEntry);
      }
    }
    // A TreeMap keyed by match rank returns the closest locale: 0 is an exact match and 3 means a
    // different language. Entries with the same rank overwrite each other, so the last one added
    // wins. An entry for any other language is skipped and never matches.
    return (LocaleEntry) (res.isEmpty() ? null : res.get(res.firstKey()));
  }

  /**
   * Example: a cached en_GB ranks 1 against a requested en_GB with variant x, 2 against en_US and
   * 3 against fr_FR.
   */
  private static int compareLocales(Locale l1, Locale l2) {
    if (l1.getLanguage().equals(l2.getLanguage()) &&
          l1.getCountry().equals(l2.getCountry()) &&
          l1.getVariant().equals(l2.getVariant())) {
      return 0;
    }
    if (l1.getLanguage().equals(l2.getLanguage()) &&
          l1.getCountry().equals(l2.getCountry())) {
      return 1;
    }
    if (l1.getLanguage().equals(l2.getLanguage())) return 2;
    return 3;
  }

  protected String getLocalizedFeatureInternal(Object value, Locale locale, String feature) {
    String key = constructKeyForLocalizedFeature(value, feature);
    try {
      ClassLoaderProvider loaderProvider = getClassLoaderProvider(value, feature);
      // The provider may pick a loader per locale. Without a provider, or when it returns null,
      // the thread context loader is used.
      ClassLoader cl = loaderProvider != null ? loaderProvider.getClassLoader(locale) : null;
      String base = getBundleBase(value, feature);
      ResourceBundle bundle = cl == null ?
          ResourceBundle.getBundle(base, locale, Thread.currentThread().getContextClassLoader()) :
          ResourceBundle.getBundle(base, locale, cl);
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return null;
    } catch (Exception e) {
      logger.log(Level.WARNING, "Cannot localize " + feature + " feature for " + value + " and " + locale + " locale.", e);
      return null;
    }

  }

  /**
   * Example: value text RED, feature description and property name color give
   * RED.description.color, and with no feature RED.color.
   */
  protected String constructKeyForLocalizedFeature(Object value, String feature) {
    String sval;
    try {
      // The property's own conversion comes first. When it throws, Object.toString is used, and a
      // null value puts the text null into the key.
      sval = toString(value);
    } catch (CannotConvertToStringException e) {
      sval = value == null ? null : value.toString();
    }
    if (feature == null) {
      return sval + "." + getName();
    } else {
      return sval + "." + feature + "." + getName();
    }
  }

  /**
   * Resolves each locale now and caches only non-null results, so a locale with no resource still
   * goes to the bundle on each later lookup. Calling this twice adds duplicate entries.
   */
  public void preload(Object value, Locale locales[], String feature) {
    for (int i = 0; i < locales.length; i++) {
      Locale locale = locales[i];
      String val = getLocalizedFeatureInternal(value, locale, feature);
      if (val != null) {
        String key = constructKeyForLocalizedFeature(value, feature);
        List vals = (List) cache.get(key);
        if (vals == null) {
          vals = new ArrayList();
          cache.put(key, vals);
        }
        vals.add(createEntry(locale, val));
      }
    }
  }

  public void preload(ConfigBean bean, Locale locales[], String feature) {
    preload(getValue(bean), locales, feature);
  }

  protected LocaleEntry createEntry(Locale locale, String value) {
    return new LocaleEntry(locale, value);
  }

  /**
   * The key uses the bean's current value, so the entry is found only while the property holds
   * that value. A null text is cached too, and it then stops bundle lookups for locales of the
   * same language.
   */
  public void cacheLocalizedValue(ConfigBean bean, Locale locale, String value, String feature) {
    String key = constructKeyForLocalizedFeature(getValue(bean), feature);
    List vals = (List) cache.get(key);
    if (vals == null) {
      vals = new ArrayList();
      cache.put(key, vals);
    }
    vals.add(createEntry(locale, value));
  }

  protected static class LocaleEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    protected final Locale locale;
    protected final String localizedValue;

    protected LocaleEntry(Locale locale, String localizedValue) {
      this.locale = locale;
      this.localizedValue = localizedValue;
    }
  }

  /**
   * Chooses the class loader that bundles load from, per locale; it is Serializable so it can
   * travel with the property.
   */
  public interface ClassLoaderProvider extends Serializable {
    ClassLoader getClassLoader(Locale locale);
  }
}
