package ice.pilots.html4;

import java.awt.Graphics;

/**
 * A table row: its cells, left to right.
 */
class TableRowBox extends CSSBox {

  CSSBox firstCell;
  int numCols;
  /** The most rows one of its cells spans. */
  int numCellRows = 1;

  TableRowBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }

  void adjustHeight(int extra) {
  }

  void reverseCells(int max) {
  }
}
