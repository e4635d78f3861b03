package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A block: its block children are stacked, runs of inline children are flowed into lines.
 * Lines and their chunks are kept in the block's space.
 */
class BlockBox extends CSSBox {

  /** One piece of inline content on a line. */
  static class Chunk {
    CSSBox box;
    /** For text: where the chunk starts in the text's pixels. */
    int x;
    int w;
    /** Where the chunk's content top sits in the block. */
    int px;
    /**
     * px is set from lineX, relative to the start of its line. finishLine then adds contentX and
     * the alignment shift, which puts px and py in the block's space.
     */
    int py;

    Chunk(CSSBox box, int x, int w, int px) {
      this.box = box;
      this.x = x;
      this.w = w;
      this.px = px;
    }
  }

  /** One line: Object[]{LineBox, Vector of Chunk, int[]{top, height}} */
  Vector lines = new Vector();

  /** A list item's counter marker ("3."); null for none or a bullet of list-style-type. */
  String marker;

  private Vector curChunks;
  private int lineX;
  private int lineTop;
  private int contentX;
  private int contentW;
  /** Where the line may last break: a chunk, the text x in it, lineX; brChunk -1 is nowhere. */
  private int brChunk = -1;
  private int brX;
  private int brLineX;

  BlockBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }

  int getType() {
    return 1;
  }

  static boolean isInlineLevel(CSSBox b) {
    return b instanceof TextBox || b.getType() == 0;
  }

  /**
   * The margin of a side, a percentage taken of the given width.
   */
  static int margin(CSSAttribs css, int side, int cbWidth) {
    switch (side) {
      // A percentage margin of 10 in a 500 wide block gives 50; integer division rounds down.
      case 0 : return (css.percentage_flag & 0x40) != 0 ? css.margin_top * cbWidth / 100 : css.margin_top;
      case 1 : return (css.percentage_flag & 0x8) != 0 ? css.margin_right * cbWidth / 100 : css.margin_right;
      case 2 : return (css.percentage_flag & 0x80) != 0 ? css.margin_bottom * cbWidth / 100 : css.margin_bottom;
      default : return (css.percentage_flag & 0x4) != 0 ? css.margin_left * cbWidth / 100 : css.margin_left;
    }
  }

  /**
   * Places a block child at y, at the content width unless its own width is given.
   */
  void layoutBlockChild(CSSBox c, int y, int parentHeight) {
    int ml = margin(c.css, 3, contentW), mr = margin(c.css, 1, contentW);
    if (c.css.width >= 0) {
      // The given width is the content width; padding and borders are added to it, margins are
      // not. 50 percent of 600 with 10 padding each side gives 320.
      int w = (c.css.percentage_flag & 0x1) != 0 ? c.css.width * contentW / 100 : c.css.width;
      c.width = w + c.css.padding_left + c.css.padding_right
        + c.css.border_left_width + c.css.border_right_width;
    } else {
      // A box with no given width fills the content width less its margins.
      c.width = contentW - ml - mr;
    }
    c.ox = contentX + ml;
    c.oy = y;
    c.layout(parentHeight);
  }

  void layout(int parentHeight) {
    contentX = css.border_left_width + css.padding_left;
    contentW = width - contentX - css.border_right_width - css.padding_right;
    int top = css.border_top_width + css.padding_top;
    int y = top;
    int pendingMargin = 0;
    lines.removeAllElements();
    int ph = pxHeight(parentHeight);
    CSSBox c = firstChild;
    boolean firstLine = true;
    while (c != null) {
      if (isInlineLevel(c)) {
        CSSBox end = c;
        boolean empty = true;
        for (; end != null && isInlineLevel(end); end = end.next) {
          if (!(end instanceof TextBox) || !((TextBox)end).isEmpty()) empty = false;
        }
        // A run made only of empty text boxes makes no line and leaves the pending margin
        // uncollapsed.
        if (!empty) {
          y += pendingMargin;
          pendingMargin = 0;
          y = layoutLines(c, end, y, firstLine, ph);
          firstLine = false;
        }
        c = end;
      } else {
        int mt = margin(c.css, 0, contentW);
        // Adjacent margins collapse to the larger one. A bottom margin of 20 then a top margin of
        // 10 leaves a gap of 20. The first child's top margin is added in full.
        y += y == top ? mt : Math.max(mt, pendingMargin);
        layoutBlockChild(c, y, ph);
        y += c.height;
        pendingMargin = margin(c.css, 2, contentW);
        c = c.next;
      }
    }
    // The last child's bottom margin stays inside the block.
    y += pendingMargin;
    height = y + css.padding_bottom + css.border_bottom_width;
    // A given height replaces the content height, even when the content is taller.
    if (css.height >= 0) height = givenHeight(parentHeight, top);
  }

  /**
   * The given height, a percentage taken of parentHeight, with the top edges and the bottom's.
   */
  int givenHeight(int parentHeight, int top) {
    int h = (css.percentage_flag & 0x2) != 0 ? css.height * parentHeight / 100 : css.height;
    return h + top + css.padding_bottom + css.border_bottom_width;
  }

  /*=============================== Lines ===========================*/

  /**
   * Flows the inline boxes from first up to end into lines from y; returns the y below them.
   */
  private int layoutLines(CSSBox first, CSSBox end, int y, boolean firstLine, int ph) {
    lineTop = y;
    curChunks = new Vector();
    // The indent applies only to the block's first run of inline content.
    lineX = firstLine ? css.text_indent : 0;
    for (CSSBox b = first; b != end; b = b.next) flow(b, ph);
    finishLine(0);
    return lineTop;
  }

  private void flow(CSSBox b, int ph) {
    if (b instanceof TextBox) {
      flowText((TextBox)b);
    } else if (b instanceof ObjectBox) {
      b.layout(ph);
      // An object is a place to break both before and after it.
      mayBreak();
      fit(b.width);
      curChunks.addElement(new Chunk(b, 0, b.width, lineX));
      lineX += b.width;
      mayBreak();
    } else if (b.element != null && b.element.tagId == 14) {
      // BR: ends the line, an empty one keeps the height of a line
      b.layout(ph);
      finishLine(TextBox.calculateLineHeight(b.css));
    } else {
      b.layout(ph);
      // an empty anchor (<a name>) keeps its place in the line, to be painted there
      if (b.element != null && b.element.tagId == 1 && b.getFirstChild() == null) {
        // A zero-width chunk: it adds nothing to the line's width.
        curChunks.addElement(new Chunk(b, 0, 0, lineX));
      }
      // the inline's margin, border and padding take their room before and after its content
      lineX += b.css.margin_left + b.css.border_left_width + b.css.padding_left;
      for (CSSBox c = b.getFirstChild(); c != null; c = c.next) flow(c, ph);
      lineX += b.css.margin_right + b.css.border_right_width + b.css.padding_right;
    }
  }

  /**
   * The end of the line so far is a place it may break.
   */
  private void mayBreak() {
    // A line with no chunks has no place to break.
    if (curChunks.size() == 0) return;
    Chunk c = (Chunk)curChunks.lastElement();
    brChunk = curChunks.size() - 1;
    brX = c.x + c.w;
    brLineX = lineX;
  }

  /**
   * When w more doesn't fit, the line ends where it may last break; what follows starts the
   * next one.
   */
  private void fit(int w) {
    // With no earlier place to break, the content stays on the line and overflows it.
    if (lineX + w <= contentW || brChunk < 0) return;
    Chunk c = (Chunk)curChunks.elementAt(brChunk);
    Vector rest = new Vector();
    // A break inside a text chunk splits the chunk; its rest starts at text x brX on the next
    // line.
    if (brX < c.x + c.w) {
      rest.addElement(new Chunk(c.box, brX, c.x + c.w - brX, brLineX));
      c.w = brX - c.x;
    }
    while (curChunks.size() > brChunk + 1) rest.addElement(curChunks.remove(brChunk + 1));
    // x is the width already taken after the break. The carried chunks are moved back by brLineX,
    // so they are relative to the new line.
    int x = lineX - brLineX;
    lineX = brLineX;
    finishLine(0);
    for (int i = 0; i < rest.size(); i++) ((Chunk)rest.elementAt(i)).px -= brLineX;
    curChunks = rest;
    lineX = x;
  }

  /**
   * Text is cut at its breaks, and a space may end a line: a piece that doesn't fit breaks the
   * line where it last may; in pre text every break is a newline and ends the line.
   */
  private void flowText(TextBox tb) {
    DTextNode t = (DTextNode)tb.getDomNode();
    // MIN_VALUE marks ox as unset, so only the first line holding this text sets it in finishLine.
    tb.ox = Integer.MIN_VALUE;
    tb.calcBreaks();
    int n = tb.numBreaks;
    int[] br = new int[n];
    tb.getBreaks(br, 0);
    boolean pre = t.isPre;
    int s = 0, cs = 0;
    for (int i = 0; i <= n; i++) {
      int e = i < n ? Math.abs(br[i]) : tb.totalWidth;
      int ce = i < n ? Math.abs(t.breakOffset[i]) : t.text.length;
      // When the box's break count differs from the node's, the character offsets are not used,
      // and each piece is checked to the end of the text.
      if (n != t.numBreaks) ce = t.text.length;
      int w = e - s;
      boolean blank = !pre && isBlank(t.text, cs, ce);
      // A run of spaces is a place to break before it.
      if (blank) mayBreak();
      if (!pre && (tb.css.misc & 4) == 0) fit(w);
      // Spaces at the start of a line are dropped.
      if (!(blank && curChunks.size() == 0)) {
        Chunk last = curChunks.size() > 0 ? (Chunk)curChunks.lastElement() : null;
        // Pieces of the same text that follow on from each other grow one chunk.
        if (last != null && last.box == tb && last.x + last.w == s) last.w += w;
        else if (w > 0 || pre) curChunks.addElement(new Chunk(tb, s, w, lineX));
        lineX += w;
      }
      if (i < n) mayBreak();
      if (pre && i < n) finishLine(0);
      s = e;
      cs = ce;
    }
  }

  private static boolean isBlank(char[] text, int s, int e) {
    for (int i = s; i < e; i++) {
      if (text[i] != ' ') return false;
    }
    return true;
  }

  /**
   * Places the chunks of the current line with a LineBox, aligned by text-align.
   */
  private void finishLine(int minHeight) {
    LineBox lb = new LineBox();
    lb._inheritedContentHeight = css.font_size;
    for (int i = 0; i < curChunks.size(); i++) {
      Chunk c = (Chunk)curChunks.elementAt(i);
      lb.treatInlineBox(c.box.getChunkDescentAscent(c.x, c.w, lb), i, verticalAlign(c.box));
    }
    lb.doneLine();
    int h = CSSBox.unwrapLineHeight(lb.getLineParameters());
    if (h < minHeight) h = minHeight;
    int shift = 0;
    // Free room of 100 shifts a centered line by 50. An overfull line has negative room and is not
    // shifted.
    int free = contentW - lineX;
    if (css.text_align == CSSLookup.CENTER) shift = free / 2;
    else if (css.text_align == CSSLookup.RIGHT || css.directionFlag == 1 && css.text_align != CSSLookup.LEFT) shift = free;
    if (shift < 0) shift = 0;
    for (int i = 0; i < curChunks.size(); i++) {
      Chunk c = (Chunk)curChunks.elementAt(i);
      c.px += contentX + shift;
      c.py = lineTop + lb.getYDeflectionOfChunk(i);
      if (c.box instanceof TextBox) {
        // The indent is taken off here and added back in recordBoundingBoxForInline, which matches
        // text by it.
        if (c.box.ox == Integer.MIN_VALUE) c.box.ox = c.px - css.text_indent;
      } else {
        c.box.ox = c.px;
        c.box.oy = c.py;
      }
    }
    // A line with no chunks and no height is not recorded; lineTop does not move for it either.
    if (curChunks.size() > 0 || h > 0) {
      lines.addElement(new Object[] {lb, curChunks, new int[] {lineTop, h}});
    }
    lineTop += h;
    curChunks = new Vector();
    lineX = 0;
    // Places to break never carry over into the next line.
    brChunk = -1;
  }

  /**
   * The vertical-align of the nearest inline ancestor that has one.
   */
  private int verticalAlign(CSSBox b) {
    // Stops at this block or at the first ancestor that is not inline.
    for (b = b.parentBox; b != null && b != this && b.getType() == 0; b = b.parentBox) {
      if (b.css.vertical_align != CSSLookup.BASELINE) return b.css.vertical_align;
    }
    return CSSLookup.BASELINE;
  }

  /*=============================== Painting ===========================*/

  void paint(Graphics g) {
    paintBoxDecoration(g);
    if (css.display == CSSLookup.LIST_ITEM && css.list_style_type != CSSLookup.NONE) paintMarker(g);
    OutlinePainter op = cssLayout.outlinePainter;
    Rectangle clip = g.getClipBounds();
    for (CSSBox c = firstChild; c != null; c = c.next) {
      if (!isInlineLevel(c) && c.css.position != CSSLookup.FIXED
          && (clip == null || c.oy < clip.y + clip.height && c.oy + c.height > clip.y)) {
        op.drawBox(g, c, c.ox, c.oy);
      }
    }
    for (int i = 0; i < lines.size(); i++) {
      Object[] line = (Object[])lines.elementAt(i);
      int[] th = (int[])line[2];
      if (clip != null && (th[0] > clip.y + clip.height || th[0] + th[1] < clip.y)) continue;
      LineBox lb = (LineBox)line[0];
      Vector chunks = (Vector)line[1];
      for (int k = 0; k < chunks.size(); k++) {
        Chunk c = (Chunk)chunks.elementAt(k);
        if (c.box instanceof TextBox) {
          // Moves the text's x = c.x to c.px, and moves back after painting.
          op.translate(g, c.px - c.x, c.py);
          ((TextBox)c.box).paintChunk(g, c.x, c.w, lb, k);
          op.translate(g, c.x - c.px, -c.py);
        } else {
          op.drawBox(g, c.box, c.px, c.py);
        }
      }
    }
  }

  /**
   * A list item's marker, left of its content on its first line: the counter text, or a
   * disc, circle or square.
   */
  private void paintMarker(Graphics g) {
    int[] line = firstLine();
    int top = line != null ? line[0] : css.border_top_width + css.padding_top;
    int lh = line != null ? line[1] : TextBox.calculateLineHeight(css);
    FontMetrics fm = g.getFontMetrics(css.getFont());
    // Centers the font within the line and takes its baseline. With no lines the marker uses the
    // content top and one line height.
    int base = top + (lh - fm.getHeight()) / 2 + fm.getAscent();
    // The marker ends half a font size left of the content: 8 pixels at a 16 point font.
    int x = css.border_left_width + css.padding_left - css.font_size / 2;
    g.setColor(css.color);
    if (marker != null) {
      g.setFont(css.getFont());
      g.drawString(marker, x - fm.stringWidth(marker), base);
      return;
    }
    // A bullet is 3/8 of the font size, and at least 5: 6 at a 16 point font.
    int s = Math.max(5, css.font_size * 3 / 8);
    int y = base - fm.getAscent() / 3 - s / 2;
    if (css.list_style_type == CSSLookup.CIRCLE) g.drawOval(x - s, y, s - 1, s - 1);
    else if (css.list_style_type == CSSLookup.SQUARE) g.fillRect(x - s, y, s, s);
    else g.fillOval(x - s, y, s, s);
  }

  /**
   * {top, height} of the block's first line in its space, looked for in a first block child
   * too; null when it has none.
   */
  int[] firstLine() {
    CSSBox c = firstChild;
    while (c != null && isInlineLevel(c)) c = c.next;
    int[] th = lines.size() > 0 ? (int[])((Object[])lines.elementAt(0))[2] : null;
    // Lines above the first block child come before it.
    if (th != null && (c == null || th[0] <= c.oy)) return new int[] {th[0], th[1]};
    // Tables and inline children give no first line.
    if (!(c instanceof BlockBox) || c instanceof TableBox) return null;
    th = ((BlockBox)c).firstLine();
    // Moves the child's line top into this block's space.
    if (th != null) th[0] += c.oy;
    return th;
  }

  /*=============================== Positions ===========================*/

  /**
   * The lines of the text box that starts at x and is w wide, in the space of the block's
   * parent; r stays empty when no such text is in the block.
   */
  void recordBoundingBoxForInline(Rectangle r, int x, int w) {
    CSSBox found = null;
    Rectangle u = null;
    for (int i = 0; i < lines.size(); i++) {
      Object[] line = (Object[])lines.elementAt(i);
      int[] th = (int[])line[2];
      Vector chunks = (Vector)line[1];
      for (int k = 0; k < chunks.size(); k++) {
        Chunk c = (Chunk)chunks.elementAt(k);
        // The first chunk of the wanted text is found by its start; every later chunk of that box
        // is added to the bounds.
        if (found == null && c.box instanceof TextBox && c.px == x
            && c.box.ox + css.text_indent == x && c.box.totalWidth == w) {
          found = c.box;
        }
        if (c.box == found) {
          Rectangle cr = new Rectangle(ox + c.px, oy + th[0], c.w, th[1]);
          u = u == null ? cr : u.union(cr);
        }
      }
    }
    if (u != null) r.setBounds(u);
  }

  CSSBox getBoxAt(int ex, int ey, Point rv) {
    for (CSSBox c = firstChild; c != null; c = c.next) {
      if (isInlineLevel(c)) continue;
      int x = ex - c.ox, y = ey - c.oy;
      // Block children are checked before the lines.
      if (x >= 0 && y >= 0 && x < c.width && y < c.height) return c.getBoxAt(x, y, rv);
    }
    for (int i = 0; i < lines.size(); i++) {
      Object[] line = (Object[])lines.elementAt(i);
      int[] th = (int[])line[2];
      if (ey < th[0] || ey >= th[0] + th[1]) continue;
      Vector chunks = (Vector)line[1];
      for (int k = 0; k < chunks.size(); k++) {
        Chunk c = (Chunk)chunks.elementAt(k);
        if (ex >= c.px && ex < c.px + c.w) {
          if (c.box instanceof TextBox) {
            // rv.x is the x in the text's own pixels, and rv.y is the y within the line.
            rv.x = ex - c.px + c.x;
            rv.y = ey - th[0];
            return c.box;
          }
          return c.box.getBoxAt(ex - c.box.ox, ey - c.box.oy, rv);
        }
      }
    }
    // When nothing is hit, the block itself is returned with the point unchanged.
    rv.x = ex;
    rv.y = ey;
    return this;
  }
}
