package ice.pilots.html4;

/**
 * A table: its row groups and the widths of its columns.
 */
class TableBox extends BlockBox {

  TableBox(DElement e, CSSAttribs css, CSSLayout cssLayout) {
    super(e, css, cssLayout);
  }
}
