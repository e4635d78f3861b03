package ice.pilots.html4;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.StringTokenizer;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * Replaced content (an image, a form control, an inline frame) inside its element's box,
 * painted by its ObjectPainter. It sits in a line like a word.
 */
class ObjectBox extends CSSBox {

  private ObjectPainter painter;

  ObjectBox(CSSLayout cssLayout, ObjectPainter painter) {
    super(cssLayout);
    this.painter = painter;
  }

  /**
   * Type 0 keeps OutlinePainter.drawBox from recording an outline for this box.
   */
  int getType() {
    return 0;
  }

  ObjectPainter getObjectPainter() {
    return painter;
  }

  /**
   * Moves a component that shows the content to the box, at the pane's scroll position, in
   * the pane.
   */
  void place(Component c) {
    DocPaneXml pane = cssLayout.docPane;
    Point p = new Point();
    findAbsolutePosition(p);
    // Document coordinates minus the scroll offsets give the component's place in the pane.
    c.setBounds(p.x - pane.getScrollX(), p.y - pane.getScrollY(), width, height);
    pane.checkAwtTree(this, c);
  }

  /**
   * The element's width and height attributes, else the painter's own size.
   */
  void layout(int parentHeight) {
    // Uses its element's style rather than one of its own.
    css = parentBox.css;
    Dimension d = painter.getPreferredSize();
    // 119 and 45 are the Names ids of width and height; the painter's size is the default passed
    // to parseInt.
    width = CSSUtil.parseInt(parentBox.element.getAttribute(119), d.width);
    height = CSSUtil.parseInt(parentBox.element.getAttribute(45), d.height);
  }

  long getChunkDescentAscent(int x, int w, LineBox aLineMetrics) {
    return wrapDescentAscent(0, height, height);
  }

  void paint(Graphics g) {
    painter.paintObject(g, this);
    ExternalCSSBoxAssist ext = TextBox.getRuntimeExtension();
    // Runs only when a runtime extension is present, after the object is painted.
    if (ext != null) ext.addonImageProcessing(g, this);
  }

  /**
   * The MAP the element's usemap names, or null.
   */
  DMapElement getUsemap() {
    // 112 is the Names id of usemap. "#m" and "m" find the same map: the first one in document
    // order whose name or id matches.
    String name = parentBox.element.getAttribute(112);
    if (name == null) return null;
    if (name.startsWith("#")) name = name.substring(1);
    NodeList maps = cssLayout.doc.getElementsByTagName("map");
    for (int i = 0; i < maps.getLength(); i++) {
      DMapElement m = (DMapElement)maps.item(i);
      if (name.equals(m.getName()) || name.equals(m.getId())) return m;
    }
    return null;
  }

  /**
   * The rectangle of an area of the image's map, in document coordinates.
   */
  void findBoundingBox(Rectangle r, DAreaElement area) {
    Point p = new Point();
    findAbsolutePosition(p);
    r.setBounds(shape(area).getBounds());
    r.translate(p.x, p.y);
  }

  /**
   * An area's shape, by its shape and coords, in the box's space.
   */
  private Shape shape(DAreaElement area) {
    // Coords are split on commas and spaces; a token that does not parse counts as 0.
    StringTokenizer st = new StringTokenizer(area.getCoords() == null ? "" : area.getCoords(), ", ");
    int[] c = new int[st.countTokens()];
    for (int i = 0; i < c.length; i++) c[i] = CSSUtil.parseInt(st.nextToken(), 0);
    String shape = area.getShape() == null ? "rect" : area.getShape().toLowerCase();
    // A circle is x,y,r: "10,20,5" gives a 10 by 10 ellipse at 5,15.
    if (shape.startsWith("circ") && c.length >= 3) {
      return new Ellipse2D.Float(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
    } else if (shape.startsWith("poly") && c.length >= 6) {
      Polygon poly = new Polygon();
      for (int i = 0; i + 1 < c.length; i += 2) poly.addPoint(c[i], c[i + 1]);
      return poly;
    } else if (c.length >= 4) {
      return new Rectangle(c[0], c[1], c[2] - c[0], c[3] - c[1]);
    }
    // Too few coords: the whole box.
    return new Rectangle(0, 0, width, height);
  }

  /**
   * The first area of the image's map whose shape holds x, y (in the box's space), or null.
   */
  DAreaElement areaAt(int x, int y) {
    DMapElement map = getUsemap();
    HTMLCollection areas = map == null ? null : map.getAreas();
    for (int i = 0; areas != null && i < areas.getLength(); i++) {
      // Where areas overlap, the first in the map wins.
      if (shape((DAreaElement)areas.item(i)).contains(x, y)) return (DAreaElement)areas.item(i);
    }
    return null;
  }
}
