package ice.pilots.html4;

/**
 * Where one chunk of a line sits, relative to the baseline until LineBox.doneLine and to the
 * line's top after it.
 */
class LineMetricValue {
  /**
   * Compare these offsets only with values on the same side of LineBox.doneLine.
   */
  int boxId;
  int verticalAlign;
  int topOfContent;
  int topOfInline;
  int bottomOfInline;
  int bottomOfContent;
}
