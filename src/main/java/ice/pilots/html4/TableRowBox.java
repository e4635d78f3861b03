package ice.pilots.html4;

import java.awt.Graphics;

/**
 * A table row: its cells, left to right. The table sets the cells' ox and width before the
 * group lays the row out; rows and cells keep ox 0 and oy 0 in their parents' spaces.
 */
class TableRowBox extends CSSBox {

  CSSBox firstCell;
  /** The columns the row reaches, spanned ones included. */
  int numCols;
  /** The most rows one of its cells spans. */
  int numCellRows = 1;

  private TableCellBox anonCell;

  TableRowBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }

  /**
   * A cell takes the first column to the right that no cell of a row above still spans;
   * other content goes into an anonymous cell.
   */
  CSSBox addChild(CSSBox b) {
    if (!(b instanceof TableCellBox)) {
      if (b instanceof TextBox && ((TextBox)b).isEmpty()) return this;
      if (anonCell == null) {
        CSSAttribs a = new CSSAttribs(cssLayout.getFontCache(), css);
        a.display = CSSLookup.TABLE_CELL;
        // Goes through addChild so the anonymous cell takes a column like any other cell.
        addChild(new TableCellBox(null, a, cssLayout));
        anonCell = (TableCellBox)lastChild;
      }
      anonCell.addChild(b);
      return this;
    }
    // A real cell ends the anonymous cell; stray content after it gets a new one.
    anonCell = null;
    TableCellBox cell = (TableCellBox)b;
    TableRowGroupBox g = (TableRowGroupBox)parentBox;
    // Starts after the row's previous cell and skips columns a cell above still spans: usedCols
    // {2, 0} puts a first cell in column 1.
    int c = numCols;
    while (c < g.numUsedCols && g.usedCols[c] > 0) c++;
    cell.col = c;
    numCols = c + cell.colspan;
    if (numCols > g.usedCols.length) {
      // Doubles past the need so the array is not copied for every cell.
      int[] u = new int[numCols * 2];
      System.arraycopy(g.usedCols, 0, u, 0, g.numUsedCols);
      g.usedCols = u;
    }
    // Marks each column with the number of rows the cell covers.
    for (int i = c; i < numCols; i++) g.usedCols[i] = cell.rowspan;
    if (numCols > g.numUsedCols) g.numUsedCols = numCols;
    if (cell.rowspan > numCellRows) numCellRows = cell.rowspan;
    super.addChild(b);
    firstCell = firstChild;
    return this;
  }

  /**
   * Right to left: a cell's column is counted from the right of max columns.
   */
  void reverseCells(int max) {
    for (CSSBox b = firstCell; b != null; b = b.next) {
      TableCellBox cell = (TableCellBox)b;
      // With max 5, col 0 and colspan 2 the cell gets col 3, covering columns 3 and 4.
      cell.col = max - cell.col - cell.colspan;
    }
  }

  /**
   * Lays the cells out; the row is as high as its cells of one row.
   */
  void layout(int parentHeight) {
    ox = 0;
    width = parentBox.width;
    height = pxHeight(0);
    for (CSSBox b = firstCell; b != null; b = b.next) {
      b.oy = 0;
      b.layout(parentHeight);
      // Cells spanning several rows do not set this row's height; calcRowHeights grows the rows
      // for them.
      if (((TableCellBox)b).rowspan == 1 && b.height > height) height = b.height;
    }
  }

  /**
   * The row grew by extra: so do its cells.
   */
  void adjustHeight(int extra) {
    for (CSSBox b = firstCell; b != null; b = b.next) b.height += extra;
  }

  /**
   * The row's background shows under its cells, not in the spacing between them.
   */
  void paint(Graphics g) {
    OutlinePainter op = cssLayout.outlinePainter;
    for (CSSBox b = firstCell; b != null; b = b.next) {
      // Background only under each cell, so the border spacing stays bare.
      paintBackground(g, g.getClipBounds(), b.ox, b.oy, b.width, b.height, 0);
      op.drawBox(g, b, b.ox, b.oy);
    }
  }
}
