package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Paints boxes at their places and keeps the outlines asked for while painting; outlines are
 * drawn over the page once it is painted.
 */
class OutlinePainter {

  /**
   * Sum of all translations so far, so recorded rectangles are in page space.
   */
  private int tx;
  private int ty;
  /** Object[]{Rectangle in page space, Color, Integer width} */
  private Vector outlines = new Vector();

  void translate(Graphics g, int dx, int dy) {
    g.translate(dx, dy);
    tx += dx;
    ty += dy;
  }

  /**
   * Paints b with g moved to dx, dy; a box with an outline records it.
   */
  void drawBox(Graphics g, CSSBox b, int dx, int dy) {
    translate(g, dx, dy);
    b.paint(g);
    // Misc flag 2 set on a box whose type is not 0 records an outline; object boxes report type 0.
    if (b.css != null && (b.css.misc & 2) != 0 && b.getType() != 0) {
      addRectangle(b, 0, 0, b.width, b.height);
    }
    // Undoes the move so the caller's g is back where it was.
    translate(g, -dx, -dy);
  }

  void addRectangle(CSSBox b, int x, int y, int w, int h) {
    // Without an outline color the text color is used; the width is at least 1 pixel.
    Color c = b.css.outline_color != null ? b.css.outline_color : b.css.color;
    int ow = Math.max(1, b.css.outline_width);
    outlines.addElement(new Object[] {new java.awt.Rectangle(tx + x, ty + y, w, h), c, new Integer(ow)});
  }

  /**
   * Draws the outlines recorded since the last call, g being at the page's origin.
   */
  void paintOutlines(Graphics g) {
    for (int i = 0; i < outlines.size(); i++) {
      Object[] o = (Object[])outlines.elementAt(i);
      java.awt.Rectangle r = (java.awt.Rectangle)o[0];
      int w = ((Integer)o[2]).intValue();
      g.setColor((Color)o[1]);
      for (int k = 0; k < w; k++) {
        // Ring k lies k pixels outside the box: a box at x 10 that is 20 wide gets its first ring
        // at x 9 and x 30.
        g.drawRect(r.x - k - 1, r.y - k - 1, r.width + 2 * k + 1, r.height + 2 * k + 1);
      }
    }
    // Cleared for the next paint; the origin is reset because g is at the page's origin here.
    outlines.removeAllElements();
    tx = ty = 0;
  }
}
