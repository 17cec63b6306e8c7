/*
 * Offers a choice among six locales as an enum config property and stores the chosen Locale
 * through the LOCALE type as language,country,variant text. Option labels are each locale's
 * display name in the default display locale at the time the options are built. When no locale is
 * given, the initial value is the JVM default locale.
 */
package com.ixnovia.xedutil.eggs;

import java.util.Locale;
import java.util.StringTokenizer;

public class LocaleConfigBeanProperty extends EnumConfigBeanProperty {
  private static final long serialVersionUID = 1L;
  public static final TypeEnum LOCALE = new LocaleTypeEnum();

  /**
   * It has no retention annotation, so it gets CLASS retention and cannot be read by reflection at
   * run time. Inside this class the simple name Property means this annotation.
   */
  public @interface Property {}

  public LocaleConfigBeanProperty(String name) {
    this(name, (String) null);
  }

  public LocaleConfigBeanProperty(String name, String bundleBase) {
    this(name, Locale.getDefault(), bundleBase);
  }

  public LocaleConfigBeanProperty(String name, Locale defaultLocale) {
    this(name, defaultLocale, null);
  }

  public LocaleConfigBeanProperty(String name, Locale defaultLocale, String bundleBase) {
    this(name, defaultLocale, bundleBase, null);
  }

  public LocaleConfigBeanProperty(String name, Locale defaultLocale, String bundleBase,
      ClassLoaderProvider clProv) {
    super(name, constructOptions(), defaultLocale, LOCALE, false, bundleBase, clProv);
  }

  private static Option[] constructOptions() {
    Locale[] locales = {
        Locale.getDefault(),
        Locale.UK,
        Locale.US,
        Locale.FRENCH,
        Locale.GERMAN,
        new Locale("cs")
    };
    Option options[] = new Option[locales.length];
    for (int i = 0; i < locales.length; i++) {
      Locale locale = locales[i];
      options[i] = new Option(locale.getDisplayName(), locale.getDisplayName(), locale);

    }
    return options;
  }

  public Locale getLocale(ConfigBean bean) {
    return (Locale) getValue(bean);
  }

  private static class LocaleTypeEnum extends TypeEnum {

    private static final long serialVersionUID = 1L;

    private LocaleTypeEnum() {
      super("LOCALE", Locale.class);
    }

    @Override
    public String toString(Object value) {
      if (value == null) return null;
      Locale loc = (Locale) value;
      // Example: Locale.UK gives en,GB, and Locale.FRENCH gives fr,, with its empty fields kept.
      return loc.getLanguage() + "," + loc.getCountry() + "," + loc.getVariant();
    }

    @Override
    public Object fromString(String svalue) throws CannotConvertFromStringException {
      if (svalue == null) return null;
      // Empty tokens are skipped, so fr,, reads back as language fr and en,GB, as en_GB. An empty
      // string yields the default locale, and ,GB, gives a single token that is taken as the
      // language.
      StringTokenizer tk = new StringTokenizer(svalue, ",");
      try {
        if (tk.hasMoreTokens()) {
          String lang = tk.nextToken();
          if (tk.hasMoreTokens()) {
            String country = tk.nextToken();
            if (tk.hasMoreTokens()) {
              String variant = tk.nextToken();
              return new Locale(lang, country, variant);
            } else {
              return new Locale(lang, country);
            }
          } else {
            return new Locale(lang);
          }
        } else {
          return Locale.getDefault();
        }
      } catch (NullPointerException e) {
        throw new CannotConvertFromStringException(e, svalue);
      }
    }
  }
}
