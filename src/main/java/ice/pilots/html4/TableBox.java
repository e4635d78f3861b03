package ice.pilots.html4;

import java.awt.Graphics;

/**
 * A table: its captions and row groups, top to bottom, and the widths of its columns. Groups
 * have ox 0 and the table's width; the cells' ox count from the table's left edge.
 */
class TableBox extends BlockBox {

  /** A width that breaks no line. */
  private static final int WIDE = 100000;

  private TableRowGroupBox anonGroup;

  TableBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }

  /**
   * Rows, cells and other content outside a group go into an anonymous group.
   */
  CSSBox addChild(CSSBox b) {
    // A caption or explicit group ends the anonymous group, so stray rows after it start a new one
    // and order is kept.
    if (b instanceof TableRowGroupBox || b.css != null && b.css.display == CSSLookup.TABLE_CAPTION) {
      anonGroup = null;
      return super.addChild(b);
    }
    // Whitespace between rows creates no anonymous group.
    if (b instanceof TextBox && ((TextBox)b).isEmpty()) return this;
    if (anonGroup == null) {
      CSSAttribs a = new CSSAttribs(cssLayout.getFontCache(), css);
      // Inherits from the table's style but displays as a row group.
      a.display = CSSLookup.TABLE_ROW_GROUP;
      anonGroup = new TableRowGroupBox(null, a, cssLayout);
      super.addChild(anonGroup);
    }
    anonGroup.addChild(b);
    return this;
  }

  /**
   * Called once the table's boxes are built.
   */
  void notifyChildrenGenerated() {
    for (CSSBox b = firstChild; b != null; b = b.next) {
      if (b instanceof TableRowGroupBox) ((TableRowGroupBox)b).notifyChildrenGenerated();
    }
  }

  /**
   * Shares the width among the columns, places the cells in them, then lays the captions and
   * groups out from the top.
   */
  void layout(int parentHeight) {
    int bsx = css.border_spacing_x, bsy = css.border_spacing_y;
    int left = css.border_left_width + css.padding_left;
    int edges = left + css.padding_right + css.border_right_width;
    int ph = pxHeight(parentHeight);
    int ncols = 0;
    for (CSSBox g = firstChild; g != null; g = g.next) {
      if (!(g instanceof TableRowGroupBox)) continue;
      for (CSSBox r = g.getFirstChild(); r != null; r = r.next) {
        ncols = Math.max(ncols, ((TableRowBox)r).numCols);
      }
    }
    // Spacing before, between and after the columns, plus borders and padding: 3 columns with bsx
    // 2 and no edges give 8.
    int spacing = edges + (ncols + 1) * bsx;
    int avail = width;
    // 119 is the Names id of width; a percentage is of the available width, so "50%" of 600 is
    // 300.
    String wa = element == null ? null : element.getAttribute(119);
    int want = -1;
    if (css.width >= 0) want = width;
    else if (wa != null) want = CSSUtil.isPercentage(wa) ? CSSUtil.parseInt(wa, 0) * avail / 100 : CSSUtil.parseInt(wa, -1);

    // cells of one column first, then the spanning ones
    int[] min = new int[ncols], max = new int[ncols], fix = new int[ncols];
    for (int c = 0; c < ncols; c++) fix[c] = -1;
    // Pass 0 sizes columns from single-column cells; pass 1 then adds only what spanning cells
    // need beyond the columns they cover.
    for (int pass = 0; pass < 2; pass++) {
      for (CSSBox g = firstChild; g != null; g = g.next) {
        if (!(g instanceof TableRowGroupBox)) continue;
        for (CSSBox r = g.getFirstChild(); r != null; r = r.next) {
          for (CSSBox b = r.getFirstChild(); b != null; b = b.next) {
            TableCellBox cell = (TableCellBox)b;
            if ((cell.colspan == 1) != (pass == 0)) continue;
            // Lays the cell out twice; its width is set again further below.
            int[] mm = cellWidths(cell, avail - spacing, ph);
            int c = cell.col;
            if (pass == 0) {
              min[c] = Math.max(min[c], mm[0]);
              max[c] = Math.max(max[c], mm[1]);
              if (mm[2] >= 0) fix[c] = Math.max(fix[c], mm[2]);
              continue;
            }
            if (mm[2] >= 0) mm[1] = Math.max(mm[0], mm[2]);
            // A span reaching past the last column is cut at ncols.
            int end = Math.min(ncols, c + cell.colspan);
            // Inner spacing counts toward a span: colspan 2 with bsx 2 starts at 2.
            int smin = (end - c - 1) * bsx, smax = smin;
            int[] wt = new int[ncols];
            for (int i = c; i < end; i++) {
              smin += min[i];
              smax += max[i];
              wt[i] = 1;
            }
            // Any shortfall is split evenly over the spanned columns.
            if (mm[0] > smin) share(min, wt, mm[0] - smin);
            if (mm[1] > smax) share(max, wt, mm[1] - smax);
            for (int i = c; i < end; i++) max[i] = Math.max(max[i], min[i]);
          }
        }
      }
      // a column of a given width takes it unless its content needs more
      for (int c = 0; pass == 0 && c < ncols; c++) {
        if (fix[c] >= 0) max[c] = Math.max(min[c], fix[c]);
      }
    }

    int sumMin = 0, sumMax = 0;
    for (int c = 0; c < ncols; c++) {
      sumMin += min[c];
      sumMax += max[c];
    }
    // A given width never drops below the least content width. Otherwise the table fits its
    // content, capped at avail unless the minimum needs more.
    width = want >= 0 ? Math.max(want, sumMin + spacing)
      : Math.max(sumMin + spacing, Math.min(avail, sumMax + spacing));
    int room = width - spacing;
    int[] w, wt = new int[ncols];
    // w aliases max or min; only w is read after this.
    if (room >= sumMax) {
      // more than the content asks for: to the columns of no given width, by their widths
      w = max;
      boolean allFixed = true;
      for (int c = 0; c < ncols; c++) allFixed &= fix[c] >= 0;
      // If every column has a given width, all of them share the surplus. Weights are at least 1,
      // so empty columns still grow.
      for (int c = 0; c < ncols; c++) wt[c] = allFixed || fix[c] < 0 ? Math.max(1, max[c]) : 0;
      share(w, wt, room - sumMax);
    } else {
      // between: each column gets its minimum and a part of what it lacks of its maximum
      w = min;
      // Columns with no slack get nothing; if all weights are zero, the space is split evenly.
      for (int c = 0; c < ncols; c++) wt[c] = max[c] - min[c];
      share(w, wt, room - sumMin);
    }
    int[] x = new int[ncols + 1];
    x[0] = left + bsx;
    // x[c] is the left edge of column c: left 0, bsx 2 and widths 50 and 30 give 2, 54, 86.
    for (int c = 0; c < ncols; c++) x[c + 1] = x[c] + w[c] + bsx;
    for (CSSBox g = firstChild; g != null; g = g.next) {
      if (!(g instanceof TableRowGroupBox)) continue;
      for (CSSBox r = g.getFirstChild(); r != null; r = r.next) {
        for (CSSBox b = r.getFirstChild(); b != null; b = b.next) {
          TableCellBox cell = (TableCellBox)b;
          int end = Math.min(ncols, cell.col + cell.colspan);
          b.ox = x[cell.col];
          // Ends one spacing before the next edge, so a cell over both columns above is 86 - 2 - 2
          // = 82 wide.
          b.width = x[end] - bsx - b.ox;
        }
      }
    }

    int top = css.border_top_width + css.padding_top;
    int y = top;
    boolean groups = false;
    for (CSSBox c = firstChild; c != null; c = c.next) {
      // Groups span the full table width at ox 0 with spacing above; captions sit inside the
      // border and padding.
      if (c instanceof TableRowGroupBox) {
        y += bsy;
        c.ox = 0;
        c.width = width;
        groups = true;
      } else {
        c.ox = left;
        c.width = width - edges;
      }
      c.oy = y;
      c.layout(ph);
      y += c.height;
    }
    // Spacing below the last group as well.
    if (groups) y += bsy;
    height = y + css.padding_bottom + css.border_bottom_width;
    int h = css.height >= 0 ? givenHeight(parentHeight, top) : 0;
    // Only a given height taller than the content adds space.
    if (h > height) grow(h - height);
  }

  /**
   * A given height larger than the content's: the groups grow by their heights.
   */
  private void grow(int extra) {
    int tot = 0, n = 0;
    for (CSSBox c = firstChild; c != null; c = c.next) {
      if (c instanceof TableRowGroupBox) tot += c.height;
    }
    int done = 0, dy = 0;
    for (CSSBox c = firstChild; c != null; c = c.next) {
      // Captions and later groups move down by what earlier groups gained.
      c.oy += dy;
      // With no group height to go by, nothing grows, yet the table still gets extra.
      if (!(c instanceof TableRowGroupBox) || tot == 0) continue;
      n += c.height;
      // Rounding on a running total makes the additions sum to exactly extra: 10 over heights 30
      // and 10 adds 7, then 3.
      int add = (int)((long)extra * n / tot) - done;
      done += add;
      c.height += add;
      ((TableRowGroupBox)c).adjustHeight();
      dy += add;
    }
    height += extra;
  }

  /**
   * Adds extra to w, shared by the weights (evenly when they are all 0).
   */
  private static void share(int[] w, int[] wt, int extra) {
    long tot = 0, n = 0;
    for (int i = 0; i < w.length; i++) tot += wt[i];
    int done = 0;
    for (int i = 0; i < w.length; i++) {
      n += tot > 0 ? wt[i] : 1;
      // The running total keeps the sum exact: 10 over three equal weights adds 3, 3, 4.
      int add = (int)(extra * n / (tot > 0 ? tot : w.length)) - done;
      w[i] += add;
      done += add;
    }
  }

  /**
   * {least width, width that breaks no line, given width or -1} of a cell, content and
   * padding and border; percentages are of room.
   */
  private static int[] cellWidths(TableCellBox cell, int room, int ph) {
    CSSAttribs c = cell.css;
    // Width 1 breaks every line it can, giving the least width; WIDE breaks none.
    cell.width = 1;
    cell.layout(ph);
    int mn = contentWidth(cell);
    cell.width = WIDE;
    cell.layout(ph);
    int mx = Math.max(mn, contentWidth(cell));
    String wa = cell.element == null ? null : cell.element.getAttribute(119);
    int f = -1;
    // Percentages are of room. A given width covers only content, so padding and border are added
    // below.
    if (c.width >= 0) f = (c.percentage_flag & 0x1) != 0 ? c.width * room / 100 : c.width;
    else if (wa != null) f = CSSUtil.isPercentage(wa) ? CSSUtil.parseInt(wa, 0) * room / 100 : CSSUtil.parseInt(wa, -1);
    if (f >= 0) f += c.padding_left + c.padding_right + c.border_left_width + c.border_right_width;
    return new int[] {mn, mx, f};
  }

  /**
   * The width a laid out block's content takes: its widest line or block child.
   */
  static int contentWidth(BlockBox b) {
    int w = 0;
    for (int i = 0; i < b.lines.size(); i++) {
      java.util.Vector chunks = (java.util.Vector)((Object[])b.lines.elementAt(i))[1];
      int lw = 0;
      for (int k = 0; k < chunks.size(); k++) lw += ((Chunk)chunks.elementAt(k)).w;
      w = Math.max(w, lw);
    }
    for (CSSBox c = b.firstChild; c != null; c = c.next) {
      if (isInlineLevel(c)) continue;
      int cw = c.width;
      // Blocks of auto or percentage width took their width from this container, so their content
      // is measured instead; tables keep their own width.
      if (c instanceof BlockBox && !(c instanceof TableBox)
          && (c.css.width < 0 || (c.css.percentage_flag & 0x1) != 0)) {
        cw = contentWidth((BlockBox)c);
      }
      // Negative margins count as 0.
      w = Math.max(w, cw + Math.max(0, margin(c.css, 1, 0)) + Math.max(0, margin(c.css, 3, 0)));
    }
    return w + b.css.border_left_width + b.css.padding_left + b.css.padding_right
      + b.css.border_right_width;
  }

  /**
   * Groups paint in the table's space; a clip is needed for their rows.
   */
  void paint(Graphics g) {
    paintBoxDecoration(g);
    // Only a g without a clip gets a clipped copy; an existing clip is used as is.
    Graphics g2 = g.getClipBounds() != null ? g : g.create();
    if (g2 != g) g2.clipRect(0, 0, width, height);
    OutlinePainter op = cssLayout.outlinePainter;
    for (CSSBox c = firstChild; c != null; c = c.next) {
      // Groups paint in the table's space, so they get no offset.
      if (c instanceof TableRowGroupBox) op.drawBox(g2, c, 0, 0);
      else op.drawBox(g2, c, c.ox, c.oy);
    }
    // Disposes only the copy made here.
    if (g2 != g) g2.dispose();
  }
}
