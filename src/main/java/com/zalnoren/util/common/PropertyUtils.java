package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Reads framework properties, or System properties when there is no bundle context.
 */
public class PropertyUtils {

  public static String getProperty(BundleContext bc, String key, String def) {
    String value = bc != null ? bc.getProperty(key) : System.getProperty(key);
    return value != null ? value : def;
  }

  /** Only "true" is true; an absent property is false. */
  public static boolean getBoolean(BundleContext bc, String key) {
    return "true".equals(getProperty(bc, key, null));
  }

  /** An absent or unparsable property gives def. */
  public static int getInteger(BundleContext bc, String key, int def) {
    String value = getProperty(bc, key, null);
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
      }
    }
    return def;
  }
}
