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

  /**
   * The absolute URI of the linked resource.
   */
  public String getHref() {
    String href = getAttribute(46);
    // Null without the attribute; otherwise resolved against the base URL, or returned as is when
    // that fails.
    return href == null ? null : doc.resolveUrl(href);
  }

  public String getShape() {
    return getAttribute(99);
  }
}
