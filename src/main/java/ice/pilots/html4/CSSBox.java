package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A box of the layout. ox and oy place the box's border edge in its parent's space; width and
 * height are its border-box size. A parent sets width before it calls layout, which sets
 * height. Boxes inside a line are placed by the line layout of their block.
 */
class CSSBox {

  CSSLayout cssLayout;
  /** The element of an element box; null for text and anonymous boxes. */
  DElement element;
  CSSAttribs css;
  CSSBox parentBox;
  CSSBox next;
  CSSBox firstChild;
  CSSBox lastChild;

  int ox;
  int oy;
  int width;
  int height;

  /** Text boxes: their breaks and full width (TextBox). */
  int numBreaks;
  int totalWidth;

  /** Where the box starts in the document's characters, words and sentences. */
  int _startingCharOffset;
  int _startingWordOffset;
  int _startingSentenceOffset;

  CSSBox(CSSLayout cssLayout) {
    this.cssLayout = cssLayout;
  }

  CSSBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    this.cssLayout = cssLayout;
    this.element = e;
    this.css = css;
  }

  /**
   * 1 a block box, 0 an inline box, 2 the other kinds.
   */
  int getType() {
    return 2;
  }

  DNode getDomNode() {
    return element;
  }

  CSSBox getFirstChild() {
    return firstChild;
  }

  void setParentBox(CSSBox parentBox) {
    this.parentBox = parentBox;
  }

  /**
   * Appends b to the end of the child list and returns this, so calls can be chained.
   */
  CSSBox addChild(CSSBox b) {
    if (firstChild == null) firstChild = b;
    else lastChild.next = b;
    lastChild = b;
    // Cleared so that a box moved here from another list ends this one.
    b.next = null;
    b.setParentBox(this);
    return this;
  }

  /**
   * Disposes the subtree depth first and unlinks this box from its children and its parent.
   */
  void dispose() {
    CSSBox bn;
    for (CSSBox b = getFirstChild(); b != null; b = bn) {
      bn = b.next;
      b.dispose();
    }
    firstChild = lastChild = null;
    parentBox = null;
  }

  /**
   * Lays out the box at the width its parent set; parentHeight serves percentage heights.
   */
  void layout(int parentHeight) {
  }

  /**
   * The height given in px, else dflt: the height that percentages inside the box are taken of.
   */
  int pxHeight(int dflt) {
    // Auto (-1) and percentage heights are not known in px before layout, so the caller's default
    // stands in.
    return css.height >= 0 && (css.percentage_flag & 0x2) == 0 ? css.height : dflt;
  }

  /**
   * Paints the box with g at its own border edge.
   */
  void paint(Graphics g) {
  }

  /**
   * A box inside a line has its line's metrics; others have none.
   */
  long getChunkDescentAscent(int x, int w, LineBox aLineMetrics) {
    return 0L;
  }

  /*=============================== Positions ===========================*/

  void findAbsolutePosition(Point p) {
    // Sums the offsets up to the root. p starts as a point in this box's space, usually 0,0.
    p.x += ox;
    p.y += oy;
    if (parentBox != null) parentBox.findAbsolutePosition(p);
  }

  /**
   * Printing places boxes as the screen does.
   */
  void findBoundingBoxForPrinting(Point p) {
    findAbsolutePosition(p);
  }

  /**
   * The box's rectangle in document coordinates.
   */
  void findBoundingBox(Rectangle r) {
    Point p = new Point();
    findAbsolutePosition(p);
    r.setBounds(p.x, p.y, width, height);
  }

  /**
   * The deepest box at ex, ey (in this box's space); rv gets the point in that box's space.
   */
  CSSBox getBoxAt(int ex, int ey, Point rv) {
    // The point is moved into each child's space. The first child in list order that contains it
    // wins, and a box with 0 width or height is never hit.
    for (CSSBox b = getFirstChild(); b != null; b = b.next) {
      int x = ex - b.ox, y = ey - b.oy;
      if (x >= 0 && y >= 0 && x < b.width && y < b.height) return b.getBoxAt(x, y, rv);
    }
    rv.x = ex;
    rv.y = ey;
    return this;
  }

  /*=============================== Visibility ===========================*/

  /**
   * 1 visible, 0 hidden. True when the visibility changed.
   */
  boolean setVisibility(short v) {
    // A box with no style is never changed and reports no change.
    if (css == null || ((css.misc & 1) != 0) == (v == 1)) return false;
    if (v == 1) css.misc |= 1;
    else css.misc &= ~1;
    return true;
  }

  void propagateVisibility(short b, boolean self) {
    // With self false the box itself is left alone but its children are still updated. A child
    // whose visibility already matches stops the descent below it.
    boolean propagate = self ? setVisibility(b) : true;
    if (propagate) {
      for (CSSBox bb = getFirstChild(); bb != null; bb = bb.next) bb.propagateVisibility(b, true);
    }
  }

  /*=============================== Accessible text ===========================*/

  int getCount(int aType, Point p) {
    int n = 0;
    for (CSSBox b = getFirstChild(); b != null; b = b.next) n += b.getCount(aType, p);
    return n;
  }

  CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint) {
    for (CSSBox b = getFirstChild(); b != null; b = b.next) {
      CSSBox r = b.findChildByIndex_r(aType, aIndex, aPoint);
      if (r != null) return r;
    }
    return null;
  }

  /*=============================== Line metrics ===========================*/

  /**
   * Packs descent, ascent and line height (21 bits each) into one word.
   */
  static long wrapDescentAscent(int descent, int ascent, int lineHeight) {
    // Each field is masked to 21 bits (0 to 2097151). Negative or larger values wrap.
    return ((long)(lineHeight & 0x1fffff) << 42) | ((long)(ascent & 0x1fffff) << 21)
      | (descent & 0x1fffff);
  }

  static int unwrapDescent(long v) {
    return (int)(v & 0x1fffff);
  }

  static int unwrapAscent(long v) {
    return (int)((v >> 21) & 0x1fffff);
  }

  static int unwrapLineHeight(long v) {
    return (int)((v >> 42) & 0x1fffff);
  }

  /*=============================== Painting ===========================*/

  /**
   * Fills the area with the background colour, then tiles the background image from its
   * position, yOffset pixels higher.
   */
  void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int yOffset) {
    if (css.background_color != null) {
      g.setColor(css.background_color);
      g.fillRect(x, y, w, h);
    }
    if (css.background_image instanceof Image) {
      Image img = (Image)css.background_image;
      int iw = img.getWidth(null), ih = img.getHeight(null);
      // An image whose size is not yet known (-1) paints only the background colour.
      if (iw <= 0 || ih <= 0) return;
      Graphics g2 = g.create();
      // The copy clips the tiles to the area and is disposed afterwards, so g's clip is unchanged.
      g2.clipRect(x, y, w, h);
      int px = css.background_position_x, py = css.background_position_y;
      // A percentage lines up that point of the image with the same point of the area: 50% of a
      // 40px image in a 200px area gives (200-40)*50/100 = 80.
      if ((css.percentage_flag & 0x10) != 0) px = (w - iw) * px / 100;
      if ((css.percentage_flag & 0x20) != 0) py = (h - ih) * py / 100;
      int rp = css.background_params;
      // Without repeat in a direction, the step is larger than the area, so exactly one tile is
      // drawn.
      int stepX = rp == CSSLookup.REPEAT || rp == CSSLookup.REPEAT_X ? iw : w + iw;
      int stepY = rp == CSSLookup.REPEAT || rp == CSSLookup.REPEAT_Y ? ih : h + ih;
      // Tiles run only right and down from the position, and yOffset moves the start up.
      for (int ty = y + py - yOffset; ty < y + h; ty += stepY) {
        for (int tx = x + px; tx < x + w; tx += stepX) {
          g2.drawImage(img, tx, ty, null);
        }
      }
      g2.dispose();
    }
  }

  /**
   * Draws the borders that are asked for, each in its width and colour; border style 8 is
   * none and is never asked for.
   */
  void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h,
                    boolean top, boolean bottom, boolean left, boolean right) {
    if (top) {
      g.setColor(borderColor(css.border_top_color));
      g.fillRect(x, y, w, css.border_top_width);
    }
    if (bottom) {
      g.setColor(borderColor(css.border_bottom_color));
      // The bottom and right borders are drawn inside the box's edge. At the corners the left and
      // right colours paint over the top and bottom.
      g.fillRect(x, y + h - css.border_bottom_width, w, css.border_bottom_width);
    }
    if (left) {
      g.setColor(borderColor(css.border_left_color));
      g.fillRect(x, y, css.border_left_width, h);
    }
    if (right) {
      g.setColor(borderColor(css.border_right_color));
      g.fillRect(x + w - css.border_right_width, y, css.border_right_width, h);
    }
  }

  private Color borderColor(Color c) {
    // A side with no colour of its own is drawn in the text colour.
    return c != null ? c : css.color;
  }

  /**
   * Background and borders of a box over its whole border box.
   */
  void paintBoxDecoration(Graphics g) {
    Rectangle clip = g.getClipBounds();
    paintBackground(g, clip, 0, 0, width, height, 0);
    paintBorders(g, clip, 0, 0, width, height,
                 css.border_top_width > 0 && css.border_top_style != 8,
                 css.border_bottom_width > 0 && css.border_bottom_style != 8,
                 css.border_left_width > 0 && css.border_left_style != 8,
                 css.border_right_width > 0 && css.border_right_style != 8);
  }

  public String toString() {
    return getClass().getName() + "[" + (element == null ? "" : element.getNodeName())
      + " " + ox + "," + oy + " " + width + "x" + height + "]";
  }
}
