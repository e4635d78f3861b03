package ice.util;

/**
 * Reads the settings of the browser, which are system properties.
 */
public class Defs {

  /**
   * Null when the property is not set.
   */
  public static String property(String name) {
    return System.getProperty(name);
  }

  /**
   * "true" or "false", any case; anything else gives the default.
   */
  public static boolean booleanProperty(String name, boolean dflt) {
    String s = property(name);
    if (s == null) return dflt;
    if (s.equalsIgnoreCase("true")) return true;
    if (s.equalsIgnoreCase("false")) return false;
    return dflt;
  }

  public static boolean sysPropertyBoolean(String name, boolean dflt) {
    return booleanProperty(name, dflt);
  }

  /**
   * An unset property, or one other than "true" or "false", gives false.
   */
  public static boolean sysPropertyBoolean(String name) {
    return booleanProperty(name, false);
  }
}
