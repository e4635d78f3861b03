package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;

/**
 * An image map: the AREA elements inside it.
 */
public class DMapElement extends DElement {

  protected DMapElement(DDocument doc, int id) {
    super(doc, id);
  }

  public HTMLCollection getAreas() {
    Vector v = new Vector();
    collectElements(this, "area", v);
    return new DCollection(v);
  }
}
