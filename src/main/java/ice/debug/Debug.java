package ice.debug;

import ice.util.Defs;

/**
 * Debug output, switched on by the settings ice.debug.ex and ice.debug.trace.
 */
public class Debug {

  /**
   * Both settings are read once, when the class loads; changing the property later has no effect.
   */
  public static boolean ex = Defs.booleanProperty("ice.debug.ex", false);
  public static boolean trace = Defs.booleanProperty("ice.debug.trace", false);

  public static void p(String s) {
    System.err.println(s);
  }

  public static void trace(String s) {
    if (trace) p(s);
  }

  public static void ex(RuntimeException e) {
    e.printStackTrace();
  }

  /**
   * Reports a state the code should never reach.
   */
  public static void bug() {
    // The throwable is only printed, so the caller carries on.
    new Throwable("bug").printStackTrace();
  }
}
