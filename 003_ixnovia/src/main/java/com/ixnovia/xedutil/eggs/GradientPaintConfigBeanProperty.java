/*
 * Converts GradientPaint values to and from one semicolon-separated line of text so a scalar
 * config property can hold them. Every constructor ends in ScalarConfigBeanProperty with the
 * shared GRADIENT type. That type's toString writes x1;y1;color1;x2;y2;color2, and its fromString
 * reads the same six fields back. The Extension annotation points at Factory, which builds a
 * property with no initial value for a given name.
 */
package com.ixnovia.xedutil.eggs;

import java.awt.Color;
import java.awt.GradientPaint;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class GradientPaintConfigBeanProperty extends ScalarConfigBeanProperty {
  private static final long serialVersionUID = 1L;
  /**
   * One shared, stateless converter instance, passed to the superclass by every property built
   * here.
   */
  public static final TypeEnum GRADIENT = new GradientPaintTypeEnum();

  public GradientPaintConfigBeanProperty(String name) {
    this(name, (GradientPaint) null);
  }

  public GradientPaintConfigBeanProperty(String name, GradientPaint initial) {
    this(name, initial, null, null);
  }

  public GradientPaintConfigBeanProperty(String name, GradientPaint initial, String bundleBase,
      I18NConfigBeanProperty.ClassLoaderProvider clProv) {
    super(name, initial, GRADIENT, bundleBase, clProv);
  }

  private static class GradientPaintTypeEnum extends TypeEnum {
    private static final long serialVersionUID = 1L;

    private GradientPaintTypeEnum() {
      super("GRADIENT", GradientPaint.class);
    }

    private static String encodeColor(Color col) {
      // getRGB packs alpha into the top byte, so dropping the first two hex digits keeps only RGB;
      // alpha is lost. Example: opaque red gives "ffff0000", written as "#ff0000". The alpha bits
      // are set first, so that toHexString always returns eight digits.
      return '#' + Integer.toHexString(col.getRGB() | 0xff000000).substring(2);
    }

    @Override
    public String toString(Object object) {
      if (object == null) {
        return null;
      }
      StringBuffer sb = new StringBuffer();
      GradientPaint gp = (GradientPaint) object;
      // Example: a paint from (0,0) red to (100,50) blue is written as
      // 0.0;0.0;#ff0000;100.0;50.0;#0000ff, because the points are doubles.
      sb.append(gp.getPoint1().getX()).append(';').append(gp.getPoint1().getY()).append(';');
      sb.append(encodeColor(gp.getColor1())).append(';');
      sb.append(gp.getPoint2().getX()).append(';').append(gp.getPoint2().getY()).append(';');
      sb.append(encodeColor(gp.getColor2()));
      return sb.toString();
    }

    /**
     * A name such as red or RED resolves through Color's public static fields. Other text goes to
     * Color.decode, which accepts forms like #ff0000 and throws NumberFormatException for text it
     * cannot parse.
     */
    private static Color decodeColor(String scol) {
      try {
        Field colf = Color.class.getField(scol);
        return (Color) colf.get(null);
      } catch (NoSuchFieldException e) {
      } catch (IllegalAccessException e) {
      }
      return Color.decode(scol);
    }

    @Override
    public Object fromString(String string) {
      if (string == null) {
        return null;
      }
      // StringTokenizer skips empty tokens, so an empty or separator-only string returns null. A
      // string with fewer than six fields makes nextToken throw NoSuchElementException.
      StringTokenizer tk = new StringTokenizer(string, ";");
      if (!tk.hasMoreTokens()) {
        return null;
      }
      float x1 = Float.parseFloat(tk.nextToken());
      float y1 = Float.parseFloat(tk.nextToken());
      Color c1 = decodeColor(tk.nextToken());
      float x2 = Float.parseFloat(tk.nextToken());
      float y2 = Float.parseFloat(tk.nextToken());
      Color c2 = decodeColor(tk.nextToken());
      return new GradientPaint(x1, y1, c1, x2, y2, c2);
    }

    /**
     * Reports every string as convertible, so bad input shows up only when fromString throws.
     */
    public boolean supportFromString(String string) {
      return true;
    }
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target( { ElementType.FIELD, ElementType.METHOD })
  @ExtendingProperty(Factory.class)
  public @interface Extension {}

  public static class Factory implements ConfigBeanPropertyFactory<Extension> {
    public GradientPaintConfigBeanProperty createProperty(String name, Property property,
        Extension extendingAnnotation, Class type) {
      // The property, annotation and type arguments are ignored, and the result starts with a null
      // initial value.
      return new GradientPaintConfigBeanProperty(name);
    }

    public Class getMasteredClass() {
      return GradientPaint.class;
    }
  }
}
