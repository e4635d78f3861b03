package ice.pilots.html4;

/**
 * A table cell: a block in a row.
 */
class TableCellBox extends BlockBox {

  int rowspan = 1;

  TableCellBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }

  void calcRowHeights(int borderSpacingY) {
  }

  void calcCellHeight(int borderSpacingY) {
  }
}
