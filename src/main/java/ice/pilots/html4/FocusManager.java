package ice.pilots.html4;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;

/**
 * Keeps the focusable elements of a document and which of them has the focus.
 * cssboxes and domnodes are parallel, in document order: an area of an image map has the
 * image's box.
 */
class FocusManager {

  Vector cssboxes = new Vector();
  Vector domnodes = new Vector();
  int theFocusedElement = -1;
  /** The pane's size */
  Dimension viewDimension = new Dimension();

  private DDocument doc;
  private CSSLayout cssLayout;
  private boolean frameFocused = true;

  FocusManager(DDocument doc, CSSLayout cssLayout, ThePilot pilot) {
    this.doc = doc;
    this.cssLayout = cssLayout;
  }

  /**
   * Collects the focusable elements again after a layout; the focused one keeps the focus.
   */
  void refresh() {
    DNode focused = getFocusedNode();
    cssboxes.removeAllElements();
    domnodes.removeAllElements();
    collect(cssLayout.topBox);
    // The old focused node's index in the new lists, or -1 when it is no longer focusable.
    theFocusedElement = domnodes.indexOf(focused);
    Component c = cssLayout.docPane.getPaneComponent();
    viewDimension = c.getSize();
  }

  /**
   * Links with an href, the areas of an image's map, text areas.
   */
  private void collect(CSSBox b) {
    DElement e = b.element;
    if (e != null) {
      int t = e.tagId;
      if ((t == 1 && e.getAttribute(46) != null) || t == 82) {
        cssboxes.addElement(b);
        domnodes.addElement(e);
      } else if (t == 46 && b.getFirstChild() instanceof ObjectBox) {
        DMapElement map = ((ObjectBox)b.getFirstChild()).getUsemap();
        HTMLCollection areas = map == null ? null : map.getAreas();
        for (int i = 0; areas != null && i < areas.getLength(); i++) {
          DElement a = (DElement)areas.item(i);
          if (a.getAttribute(46) != null) {
            // Each area gets an entry paired with the image's box, so several indexes can share
            // one box and one bounding rectangle.
            cssboxes.addElement(b);
            domnodes.addElement(a);
          }
        }
      }
    }
    // A parent comes before its children, so the lists stay in document order.
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) collect(c);
  }

  DNode getFocusedNode() {
    return theFocusedElement < 0 ? null : (DNode)domnodes.elementAt(theFocusedElement);
  }

  protected void findBoundingBox(int i, Rectangle bb) {
    ((CSSBox)cssboxes.elementAt(i)).findBoundingBox(bb);
  }

  boolean isDisabled(int i) {
    return ((DElement)domnodes.elementAt(i)).getAttribute(38) != null;
  }

  /**
   * r (in document coordinates) shows, at least in part, in the pane at its scroll position.
   */
  boolean isOnScreen(Rectangle r) {
    int sx = cssLayout.docPane.getScrollX(), sy = cssLayout.docPane.getScrollY();
    // Overlap test on half-open ranges: a rectangle that only touches the view's edge does not
    // count. The view size is the one taken at the last refresh.
    return r.x < sx + viewDimension.width && r.x + r.width > sx
      && r.y < sy + viewDimension.height && r.y + r.height > sy;
  }

  /**
   * The first enabled element on screen, or -1.
   */
  int focusDefaultBox() {
    Rectangle r = new Rectangle();
    for (int i = 0; i < cssboxes.size(); i++) {
      findBoundingBox(i, r);
      if (!isDisabled(i) && isOnScreen(r)) return i;
    }
    return -1;
  }

  /**
   * Moves the focus to element i (-1: none): a blur event on the old element, a focus event
   * on the new one, which is scrolled into view while scroll to focus is on.
   */
  void setFocusedBox(int i) {
    // The same index sends no events and does no repaint.
    if (i == theFocusedElement) return;
    DNode old = getFocusedNode();
    // The index is set before the events fire, so handlers already see the new focus.
    theFocusedElement = i;
    DocPaneXml pane = cssLayout.docPane;
    if (old != null) {
      DOMUIEvent blur = (DOMUIEvent)doc.createDOMEvent(12);
      blur.target = old;
      doc.processEvent(blur);
      pane.onNodeBlurEvent(blur, old);
    }
    if (i >= 0) {
      DNode dn = getFocusedNode();
      DOMUIEvent focus = (DOMUIEvent)doc.createDOMEvent(11);
      focus.target = dn;
      doc.processEvent(focus);
      pane.onNodeFocusEvent(focus, dn);
      if (cssLayout.isScrollToFocus() && pane instanceof AwtDocPane) scrollToView(i, (AwtDocPane)pane);
    }
    pane.getPaneComponent().repaint();
  }

  private void scrollToView(int i, AwtDocPane pane) {
    Rectangle r = new Rectangle();
    findBoundingBox(i, r);
    int sx = pane.getScrollX(), sy = pane.getScrollY();
    int x = sx, y = sy;
    // Overflow at the right or bottom scrolls the far edge into view. A near edge that is still
    // outside wins, so a box bigger than the view shows its top left. For example, with a view 400
    // wide at scroll x 0, a box at x 350 that is 100 wide gives x 50.
    if (r.x + r.width > sx + viewDimension.width) x = r.x + r.width - viewDimension.width;
    if (r.x < x) x = r.x;
    if (r.y + r.height > sy + viewDimension.height) y = r.y + r.height - viewDimension.height;
    if (r.y < y) y = r.y;
    // Never scrolls to a negative coordinate.
    if (x != sx || y != sy) pane.scrollTo(Math.max(0, x), Math.max(0, y));
  }

  /**
   * focus() on an element; one that can't take the focus is left alone.
   */
  void focusNode(DNode dn) {
    int i = domnodes.indexOf(dn);
    if (i >= 0) setFocusedBox(i);
  }

  void blurNode(DNode dn) {
    if (dn == getFocusedNode()) setFocusedBox(-1);
  }

  /**
   * The rectangle the focus outline goes round, or null when none shows.
   */
  Rectangle getFocusRect() {
    // Null while the pane lacks the keyboard focus, even when an element is focused.
    if (theFocusedElement < 0 || !frameFocused) return null;
    Rectangle r = new Rectangle();
    findBoundingBox(theFocusedElement, r);
    return r;
  }

  protected boolean localDFM(int direction) {
    return false;
  }

  /**
   * The pane got or lost the keyboard focus: the outline shows only while it has it.
   */
  void setFrameFocused(boolean focused) {
    if (focused == frameFocused) return;
    frameFocused = focused;
    if (theFocusedElement >= 0) cssLayout.docPane.getPaneComponent().repaint();
  }
}
