/*
 * Treats a property's localized text as the location of an icon and loads it as an ImageIcon.
 * Cached IconEntry objects load their icon once, when preload or cacheLocalizedValue creates them.
 * On a cache miss the name comes from the bundle and the icon is loaded again on each call.
 * loadIcon tries a class path resource first, then a URL, and returns null when both fail.
 */
package com.ixnovia.xedutil.eggs;

import com.ixnovia.xedutil.i18n.CurrentThreadLocale;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import javax.swing.ImageIcon;

public class I18NIconProperty extends ScalarConfigBeanProperty {
  private static final long serialVersionUID = 1L;

  public I18NIconProperty(String name, String bundleBase, Object initial, TypeEnum type) {
    super(name, initial, type, bundleBase);
  }

  public I18NIconProperty(String name, String baseClass) {
    this(name, baseClass, null);
  }

  public I18NIconProperty(String name, String baseClass, ClassLoaderProvider clProvider) {
    super(name, (Object) null, STRING, baseClass, clProvider);
  }

  @Override
  protected LocaleEntry createEntry(Locale locale, String value) {
    return new IconEntry(locale, value);
  }

  public ImageIcon getLocalizedIcon(ConfigBean bean, String feature) {
    return getLocalizedIcon(bean, CurrentThreadLocale.getLocale(), feature);
  }

  public ImageIcon getLocalizedIcon(ConfigBean bean, Locale locale, String feature) {
    IconEntry entry = (IconEntry) lookupCache(bean, locale, feature);
    if (entry != null) return entry.icon;
    String iconResourceName = getLocalizedFeatureInternal(getValue(bean), locale, feature);
    if (iconResourceName == null) return null;
    return loadIcon(iconResourceName);
  }

  /**
   * Example: icons/save.png is found through the context class loader, while a bare word that is
   * not on the class path is not a valid URL either and gives null.
   */
  private static ImageIcon loadIcon(String iconResourceName) {
    URL resource = Thread.currentThread().getContextClassLoader().getResource(iconResourceName);
    if (resource == null) {
      try {
        resource = new URL(iconResourceName);
      } catch (MalformedURLException e) {
        return null;
      }
    }
    return new ImageIcon(resource);
  }

  protected static class IconEntry extends LocaleEntry {
    private static final long serialVersionUID = 1L;
    protected final ImageIcon icon;

    protected IconEntry(Locale locale, String localizedValue) {
      super(locale, localizedValue);
      icon = loadIcon(localizedValue);
    }
  }
}
