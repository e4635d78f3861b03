package ice.pilots.html4;

/**
 * Told of each new scroll position of a pane.
 */
public interface ScrollPositionChangeCallback {

  /**
   * x and y are the new horizontal and vertical scroll positions.
   */
  void scrollPositionChanged(int x, int y);
}
