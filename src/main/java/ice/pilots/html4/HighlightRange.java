package ice.pilots.html4;

/**
 * A highlighted range of a text box's characters.
 */
class HighlightRange {

  private int start;
  private int end;

  /**
   * Both offsets are kept as given; nothing orders them or bounds them.
   */
  HighlightRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  int getHighlightStart() {
    return start;
  }

  int getHighlightEnd() {
    return end;
  }
}
