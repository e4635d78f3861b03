package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The box of an inline element. Its content is placed in the lines of its block, so it has
 * no place of its own: ox cancels the left margin, border and padding that TextBox adds up.
 */
class InlineBox extends CSSBox {

  InlineBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }

  int getType() {
    return 0;
  }

  boolean hasMoreThanOneChild() {
    return firstChild != null && firstChild.next != null;
  }

  void layout(int parentHeight) {
    // Negative, so it cancels the left edges that TextBox adds: margin 2, border 1 and padding 3
    // give ox -6.
    ox = -(css.margin_left + css.border_left_width + css.padding_left);
    for (CSSBox b = firstChild; b != null; b = b.next) b.layout(parentHeight);
  }

  /**
   * Only an empty anchor is painted on its own, at its place in the line (BlockBox.flow): the
   * extension marks the place.
   */
  void paint(Graphics g) {
    ExternalCSSBoxAssist ext = TextBox.getRuntimeExtension();
    if (ext != null) ext.addonAnchorProcessing(g, this);
  }

  /**
   * Children of an inline box are placed relative to the block.
   */
  void findAbsolutePosition(Point p) {
    // This box's own ox and oy are not added.
    if (parentBox != null) parentBox.findAbsolutePosition(p);
  }

  /**
   * The union of the children's rectangles; an empty anchor's place in its line.
   */
  void findBoundingBox(Rectangle r) {
    Rectangle u = null;
    for (CSSBox b = firstChild; b != null; b = b.next) {
      Rectangle c = new Rectangle();
      b.findBoundingBox(c);
      // Empty rectangles don't count, so an anchor without content has none to join.
      if (c.width > 0 || c.height > 0) u = u == null ? c : u.union(c);
    }
    if (u == null) {
      // When no child has a size, the result is an empty rectangle at the anchor's place in the
      // line.
      Point p = new Point(ox, oy);
      findAbsolutePosition(p);
      u = new Rectangle(p);
    }
    r.setBounds(u);
  }
}
