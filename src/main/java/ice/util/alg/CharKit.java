package ice.util.alg;

public class CharKit {

  /**
   * Lower-cases ASCII letters only, so the result does not depend on the locale.
   */
  public static String toLowerCase(String s) {
    char[] buf = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= 'A' && c <= 'Z') {
        // The array is copied only at the first capital; with none, s itself is returned.
        if (buf == null) buf = s.toCharArray();
        buf[i] = (char)(c + ('a' - 'A'));
      }
    }
    return buf == null ? s : new String(buf);
  }
}
