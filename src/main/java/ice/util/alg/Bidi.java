package ice.util.alg;

/**
 * Reorders a run of text from logical to visual order; java.text.Bidi does the work.
 */
public class Bidi {

  private char[] chars;

  private Bidi(char[] chars) {
    this.chars = chars;
  }

  /**
   * charsetId is kept for callers that know the script from the charset; the direction of
   * each character is taken from Unicode itself.
   */
  public static Bidi createBidi(int charsetId, char[] text, int start, int end) {
    // end is exclusive; the result holds exactly end - start chars.
    int len = end - start;
    java.text.Bidi b = new java.text.Bidi(text, start, null, 0, len,
                                          java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    int runs = b.getRunCount();
    byte[] levels = new byte[runs];
    Integer[] order = new Integer[runs];
    for (int i = 0; i < runs; i++) {
      levels[i] = (byte)b.getRunLevel(i);
      order[i] = new Integer(i);
    }
    // Puts the run indices into visual order by their levels.
    java.text.Bidi.reorderVisually(levels, 0, order, 0, runs);
    char[] out = new char[len];
    int o = 0;
    for (int i = 0; i < runs; i++) {
      int r = order[i].intValue();
      // Run offsets count from start, hence text[start + j].
      int rs = b.getRunStart(r), re = b.getRunLimit(r);
      // Odd levels are right-to-left runs, so their chars are copied backwards: "abc" at level 1
      // gives "cba".
      if ((b.getRunLevel(r) & 1) != 0) {
        for (int j = re - 1; j >= rs; j--) out[o++] = text[start + j];
      } else {
        for (int j = rs; j < re; j++) out[o++] = text[start + j];
      }
    }
    return new Bidi(out);
  }

  public char[] getChars() {
    return chars;
  }
}
