package ice.util;

/**
 * The browser whose behaviour is emulated, from the setting ice.browser.emulation:
 * "ie..." for Internet Explorer, "mozilla" (the default) otherwise.
 */
public class Emulation {

  public static String getEmulationMode() {
    String mode = Defs.property("ice.browser.emulation");
    // Lower-cased, so callers can test lower-case prefixes such as "ie".
    return mode == null ? "mozilla" : mode.toLowerCase();
  }
}
