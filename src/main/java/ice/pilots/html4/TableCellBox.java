package ice.pilots.html4;

/**
 * A table cell: a block in a row. col is its first column, counted from the left.
 */
class TableCellBox extends BlockBox {

  int rowspan = 1;
  int colspan = 1;
  int col;

  TableCellBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
    if (e != null) {
      // 93 and 29 are the Names ids of rowspan and colspan; values below 1 become 1, which is also
      // the parse default.
      rowspan = Math.max(1, CSSUtil.parseInt(e.getAttribute(93), 1));
      colspan = Math.max(1, CSSUtil.parseInt(e.getAttribute(29), 1));
    }
  }

  /**
   * Grows the rows the cell spans to its height: one row takes it all, several share the
   * missing height out evenly, the last one the rest.
   */
  void calcRowHeights(int borderSpacingY) {
    CSSBox row = parentBox;
    int n = 1, tot = row.height;
    // Stops at the group's last row when rowspan reaches past it; tot includes the spacing between
    // spanned rows.
    for (CSSBox r = row.next; r != null && n < rowspan; r = r.next, n++) {
      tot += borderSpacingY + r.height;
    }
    if (height <= tot) return;
    int extra = height - tot;
    CSSBox r = row;
    for (int i = 0; i < n; i++, r = r.next) {
      // Extra 10 over 3 rows gives 3, 3, 4.
      r.height += i < n - 1 ? extra / n : extra - extra / n * (n - 1);
    }
  }

  /**
   * The cell takes the height of the rows it spans.
   */
  void calcCellHeight(int borderSpacingY) {
    CSSBox r = parentBox;
    height = r.height;
    // Same rows as calcRowHeights, with the spacing between them included.
    for (int n = 1; r.next != null && n < rowspan; n++) {
      r = r.next;
      height += borderSpacingY + r.height;
    }
  }
}
