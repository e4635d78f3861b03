package ice.pilots.html4;

/**
 * The frames of a page whose body is a FRAMESET.
 */
class FramesetData {

  void layout(int x, int y, int w, int h) {
  }
}
