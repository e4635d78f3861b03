package ice.pilots.html4;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The AWT document pane: a lightweight container that lays the document out at its size and
 * paints it at the scroll position.
 */
class AwtDocPane extends DocPaneXml {

  private Color background = Color.white;
  private PaneComponent component = new PaneComponent();

  class PaneComponent extends Container {

    public Dimension getPreferredSize() {
      return new Dimension(800, 600);
    }

    /**
     * The document is laid out again at each new size.
     */
    public void setBounds(int x, int y, int w, int h) {
      boolean resized = w != getWidth() || h != getHeight();
      super.setBounds(x, y, w, h);
      if (resized) layoutDocument();
    }

    public void update(Graphics g) {
      paint(g);
    }

    public void paint(Graphics g) {
      g.setColor(background);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (checkDocumentId()) {
        g.translate(-getScrollX(), -getScrollY());
        docPaint(g);
        g.translate(getScrollX(), getScrollY());
        if (docContainsFixedBoxes()) docPaintFixed(g);
      }
      super.paint(g);
    }
  }

  protected Component getPaneComponent() {
    return component;
  }

  protected void setPaneBounds(int x, int y, int w, int h) {
    component.setBounds(x, y, w, h);
  }

  protected void revalidate() {
    layoutDocument();
    component.invalidate();
    component.validate();
  }

  private void layoutDocument() {
    if (component.getWidth() > 0 && component.getHeight() > 0 && checkDocumentId()) {
      docLayout(component.getWidth(), component.getHeight());
      docPostLayout();
    }
  }

  protected void init(int backgroundColor) {
    background = new Color(backgroundColor);
  }

  public Color getSelectionColor() {
    return Color.white;
  }

  public Color getSelectionBackground() {
    return new Color(0x3366cc);
  }

  protected ObjectPainter createFormControl(DElement de) {
    return null;
  }

  protected ObjectPainter createScroller() {
    return null;
  }

  protected Container createEmbeddedContainer(EmbeddedObject ref, Component vw) {
    return null;
  }

  protected Component createFramesDividerComponent() {
    return null;
  }

  protected void checkAwtTree(ObjectBox owner, Component c) {
  }

  protected void onNodeSelectCall(DNode dn) {
  }

  protected void onNodeBlurEvent(DOMUIEvent uie, DNode dn) {
  }

  protected void onNodeFocusEvent(DOMUIEvent uie, DNode dn) {
  }

  public void setDropClient(ICEDropClient dropSource) {
  }
}
