package ice.pilots.html4;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import org.w3c.dom.NodeList;

/**
 * What an IFRAME shows: a nested viewport and its pilot. As the painter of the IFRAME's box it
 * moves the pane's embedded container, which holds the nested pilot's component, to the box.
 */
class EmbeddedObject implements ObjectPainter {

  private ThePilot pilot;
  private Container container;

  EmbeddedObject(DElement e, ThePilot owner) {
    pilot = open(e, owner, "iframe");
  }

  /**
   * Shows the src of a FRAME or IFRAME in the viewport its name attribute names (when that one
   * is shown already, the owner's viewport name, a dot and the name; else the owner's viewport
   * name, the tag and its place among the document's elements of that tag); returns the
   * viewport's pilot, or null without src.
   */
  static ThePilot open(DElement e, ThePilot owner, String tag) {
    String src = e.getAttribute(102);
    if (src == null) return null;
    String name = e.getAttribute(63);
    // A named viewport is taken over only while its pilot's component sits in no container.
    // Otherwise the name gets the owner's viewport name as prefix.
    ThePilot p = name == null ? null : owner.getStorm().getViewport(name).getPilot();
    if (p != null && p.getComponent() != null && p.getComponent().getParent() != null) {
      name = owner.getPilotViewport().getName() + "." + name;
    }
    if (name == null) {
      NodeList l = e.doc.getElementsByTagName(tag);
      // Uses the element's index among the document's elements of this tag, so each unnamed frame
      // gets a viewport of its own. The element must be in that list.
      int i = 0;
      while (l.item(i) != e) i++;
      name = owner.getPilotViewport().getName() + "." + tag + i;
    }
    owner.getStorm().renderContent(e.doc.resolveUrl(src), "text/html", name);
    return owner.getStorm().getViewport(name).getPilot();
  }

  Object getDocument() {
    return pilot == null ? null : pilot.getDocument();
  }

  /** The size of an IFRAME without width and height. */
  public Dimension getPreferredSize() {
    return new Dimension(300, 150);
  }

  public void paintObject(Graphics g, ObjectBox box) {
    if (pilot == null || pilot.getComponent() == null) return;
    // The container is made once, on the first paint, around the nested pilot's component. Later
    // paints only move it.
    if (container == null) container = box.cssLayout.docPane.createEmbeddedContainer(this, pilot.getComponent());
    box.place(container);
  }

  /**
   * Takes the container out of the pane, and the frame's component out of it, when its
   * document goes or its src changes.
   */
  void dispose() {
    if (container != null) container.removeAll();
    if (container != null && container.getParent() != null) container.getParent().remove(container);
  }
}
