package ice.pilots.html4;

/**
 * A link (href) or a link target (name).
 */
public class DAnchorElement extends DElement {

  /**
   * DDocument.createElement makes this only in HTML mode, for element id 1.
   */
  protected DAnchorElement(DDocument doc, int id) {
    super(doc, id);
  }
}
