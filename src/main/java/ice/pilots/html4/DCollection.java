/*
 * Presents a Vector of elements as an HTMLCollection, reading it on each call; namedItem returns
 * the first element whose attribute 50 or 63 equals the name.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * An HTMLCollection over a list of elements.
 */
class DCollection implements HTMLCollection {

  private Vector elements;

  DCollection(Vector elements) {
    this.elements = elements;
  }

  public int getLength() {
    return elements.size();
  }

  public Node item(int index) {
    // An out-of-range index gives null rather than an exception.
    return index >= 0 && index < elements.size() ? (Node)elements.elementAt(index) : null;
  }

  public Node namedItem(String name) {
    for (int i = 0; i < elements.size(); i++) {
      DElement e = (DElement)elements.elementAt(i);
      if (name.equals(e.getAttribute(50)) || name.equals(e.getAttribute(63))) return e;
    }
    return null;
  }
}
