package ice.pilots.html4;

/**
 * An area of an image map.
 */
public class DAreaElement extends DElement {

  protected DAreaElement(DDocument doc, int id) {
    super(doc, id);
  }

  public String getAlt() {
    return getAttribute(8);
  }

  public String getCoords() {
    return getAttribute(32);
  }

  public String getHref() {
    return getAttribute(46);
  }

  public String getShape() {
    return getAttribute(99);
  }
}
