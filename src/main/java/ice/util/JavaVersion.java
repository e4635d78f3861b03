/*
 * Decides once, at class load, whether Java is past 1.1; a missing java.version counts as newer.
 */
package ice.util;

public class JavaVersion {

  private static final boolean v12orGreater;
  static {
    String v = System.getProperty("java.version", "1.2");
    v12orGreater = !(v.startsWith("1.0") || v.startsWith("1.1"));
  }

  public static boolean isV12orGreater() {
    return v12orGreater;
  }
}
