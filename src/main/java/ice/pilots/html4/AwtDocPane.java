package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.util.List;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;

/**
 * The AWT document pane: a lightweight container that lays the document out at its size and
 * paints it at the scroll position.
 */
class AwtDocPane extends DocPaneXml {

  private Color background = Color.white;
  private PaneComponent component = new PaneComponent();

  AwtDocPane() {
    // Both Input and Selecting listen to the mouse and each gets every event: Input makes DOM
    // events, and Selecting marks text.
    Input in = new Input();
    component.setFocusable(true);
    component.addKeyListener(in);
    component.addMouseListener(in);
    component.addMouseMotionListener(in);
    component.addFocusListener(in);
    Selecting sel = new Selecting();
    component.addMouseListener(sel);
    component.addMouseMotionListener(sel);
  }

  /**
   * Keys and the mouse become DOM events; the pane's focus is the frame's.
   */
  class Input implements KeyListener, MouseListener, MouseMotionListener, FocusListener {

    public void keyPressed(KeyEvent e) {
      // Keys reach the DOM only while checkDocumentId passes; otherwise they are dropped.
      if (checkDocumentId()) processAwtKeyEvent(component, e, null);
    }

    public void keyReleased(KeyEvent e) {
      if (checkDocumentId()) processAwtKeyEvent(component, e, null);
    }

    public void keyTyped(KeyEvent e) {
      if (checkDocumentId()) processAwtKeyEvent(component, e, null);
    }

    private void mouse(int id, MouseEvent e) {
      if (checkDocumentId()) uiEvent(createDomUIEvent(id), e, null);
    }

    public void mousePressed(MouseEvent e) {
      // Takes the focus on a press so that the following keys go to the document.
      component.requestFocus();
      mouse(3, e);
    }

    public void mouseReleased(MouseEvent e) {
      mouse(4, e);
    }

    public void mouseClicked(MouseEvent e) {
      mouse(1, e);
      // A double click sends both events; a triple click sends only the first.
      if (e.getClickCount() == 2) mouse(2, e);
    }

    public void mouseMoved(MouseEvent e) {
      mouse(6, e);
    }

    public void mouseDragged(MouseEvent e) {
      mouse(6, e);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void focusGained(FocusEvent e) {
      if (checkDocumentId()) notifyFocusGain();
    }

    public void focusLost(FocusEvent e) {
      if (checkDocumentId()) notifyFocusLost();
    }
  }

  /** The width of a scroll bar. */
  static final int SCROLLBAR = 16;
  /** Made when the document is first larger than the pane. */
  private Scroller vbar, hbar;
  /** The size the document is seen at: the pane less its scroll bars. */
  private int viewW, viewH;

  class PaneComponent extends Container implements Accessible {

    /**
     * Its accessible context gives the document's text.
     */
    public AccessibleContext getAccessibleContext() {
      // Made on the first call and kept afterwards.
      if (accessibleContext == null) {
        accessibleContext = new AccessibleAWTContainer() {
          public AccessibleText getAccessibleText() {
            return accessibleText;
          }
        };
      }
      return accessibleContext;
    }

    public Dimension getPreferredSize() {
      return new Dimension(800, 600);
    }

    /**
     * The document is laid out again at each new size.
     */
    public void setBounds(int x, int y, int w, int h) {
      // Compared before super.setBounds, which makes getWidth and getHeight equal w and h. A move
      // without a resize lays nothing out again.
      boolean resized = w != getWidth() || h != getHeight();
      super.setBounds(x, y, w, h);
      if (!resized) return;
      // A frameset lays out its frames; a plain document is laid out by the pane.
      if (getPilot() != null && getPilot().framesetData != null) getPilot().framesetData.layout(0, 0, w, h);
      else layoutDocument();
    }

    /**
     * Skips the default clear, because paint fills the background itself.
     */
    public void update(Graphics g) {
      paint(g);
    }

    public void paint(Graphics g) {
      g.setColor(background);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (checkDocumentId() && getPilot().framesetData == null) {
        g.translate(-getScrollX(), -getScrollY());
        docPaint(g);
        // The translation is undone first, so fixed boxes are painted in the pane's space rather
        // than the document's.
        g.translate(getScrollX(), getScrollY());
        if (docContainsFixedBoxes()) docPaintFixed(g);
      }
      // Paints the child components (scroll bars and controls) over the document.
      super.paint(g);
    }
  }

  protected Component getPaneComponent() {
    return component;
  }

  protected void setPaneBounds(int x, int y, int w, int h) {
    component.setBounds(x, y, w, h);
  }

  /**
   * Frames are laid out by revalidate(x, y, w, h) and at each new size.
   */
  protected void revalidate() {
    if (getPilot().framesetData == null) layoutDocument();
    component.invalidate();
    component.validate();
  }

  /**
   * Lays the document out at the pane's size, less a scroll bar for each way it is larger.
   */
  private void layoutDocument() {
    int w = component.getWidth(), h = component.getHeight();
    if (w <= 0 || h <= 0 || !checkDocumentId()) return;
    // Lays out again whenever a scroll bar takes width, because lines wrap differently at the new
    // width. On an 800 by 600 pane, a document taller than 600 is laid out again at 784. If it is
    // then wider than 784, the view becomes 584 high. A horizontal bar alone can make the document
    // too tall, which brings in the vertical bar and a layout at 784.
    docLayout(w, h);
    boolean v = getDocHeight() > h;
    if (v) docLayout(w -= SCROLLBAR, h);
    boolean hz = getDocWidth() > w;
    if (hz) h -= SCROLLBAR;
    if (hz && !v && getDocHeight() > h) {
      v = true;
      docLayout(w -= SCROLLBAR, h);
    }
    viewW = w;
    viewH = h;
    vbar = placeScroller(vbar, v, Scrollbar.VERTICAL, w, 0, SCROLLBAR, h, getDocHeight());
    hbar = placeScroller(hbar, hz, Scrollbar.HORIZONTAL, 0, h, w, SCROLLBAR, getDocWidth());
    // Clamps the old scroll position to the new document and view sizes.
    scrollTo(getScrollX(), getScrollY());
    docPostLayout();
  }

  private Scroller placeScroller(Scroller s, boolean on, int orientation, int x, int y, int w, int h, int max) {
    if (s == null) {
      if (!on) return null;
      // Made only when first needed and added once; afterwards the bar is only shown or hidden.
      s = (Scroller)createScroller();
      s.setOrientation(orientation);
      component.add(s);
    }
    s.setVisible(on);
    s.setBounds(x, y, w, h);
    int visible = orientation == Scrollbar.VERTICAL ? h : w;
    // The maximum is at least the visible size, so a document shorter than the view gives a bar
    // with no range. The old value is kept, and Scrollbar adjusts it to the new range.
    s.setValues(s.getValue(), visible, 0, Math.max(max, visible));
    // A block step is one view less a bar's width, and at least 1. A 584 high view scrolls 568 at
    // a time.
    s.setBlockIncrement(Math.max(1, visible - SCROLLBAR));
    return s;
  }

  /**
   * Scrolls the document to x, y (the focused element is brought into view), kept inside the
   * document, with the scroll bars and the objects' components (after each layout too); a
   * change repaints and tells the ScrollPositionChangeCallback.
   */
  void scrollTo(int x, int y) {
    // A document 1000 wide in a 784 wide view allows x from 0 to 216. A document narrower than the
    // view gives 0.
    x = Math.max(0, Math.min(x, getDocWidth() - viewW));
    y = Math.max(0, Math.min(y, getDocHeight() - viewH));
    // Scrollbar.setValue fires no AdjustmentEvent, so this does not come back into scrollTo.
    if (hbar != null) hbar.setValue(x);
    if (vbar != null) vbar.setValue(y);
    boolean moved = x != getScrollX() || y != getScrollY();
    setScrollPosition(x, y);
    // Objects are placed even when the position did not move, since this also runs after each
    // layout.
    placeObjects(getPilot().getLayout().topBox);
    if (!moved) return;
    component.repaint();
    if (getScrollPositionChangeCallback() != null) {
      getScrollPositionChangeCallback().scrollPositionChanged(x, y);
    }
  }

  /**
   * Inline frames and text areas move their components to their boxes.
   */
  private void placeObjects(CSSBox b) {
    // Image objects are drawn while painting. The other painters place their components, so they
    // must accept a null Graphics.
    if (b instanceof ObjectBox && !(((ObjectBox)b).getObjectPainter() instanceof ImageObjectPainter)) {
      ((ObjectBox)b).getObjectPainter().paintObject(null, (ObjectBox)b);
    }
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) placeObjects(c);
  }

  /**
   * A scroll bar of the pane.
   */
  class Scroller extends Scrollbar implements ObjectPainter, AdjustmentListener {

    Scroller() {
      setUnitIncrement(SCROLLBAR);
      addAdjustmentListener(this);
    }

    /**
     * The user's scroll also ends scrolling to the focused element (docScrollChanged).
     */
    public void adjustmentValueChanged(AdjustmentEvent e) {
      int x = getScrollX(), y = getScrollY();
      if (getOrientation() == VERTICAL) scrollTo(x, e.getValue());
      else scrollTo(e.getValue(), y);
      // scrollTo may clamp the value. docScrollChanged runs only when the position really changed.
      if (x != getScrollX() || y != getScrollY()) docScrollChanged(getScrollX(), getScrollY());
    }

    /** No ObjectBox holds a scroll bar. */
    public void paintObject(Graphics g, ObjectBox box) {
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

  /**
   * A TEXTAREA's control, kept in the pane while its document is shown.
   */
  protected ObjectPainter createFormControl(DElement de) {
    Component[] cs = component.getComponents();
    for (int i = 0; i < cs.length; i++) {
      // Reuses the control already made for this element, so the text typed into it survives a
      // relayout.
      if (cs[i] instanceof TextControl && ((TextControl)cs[i]).area == de) {
        return (TextControl)cs[i];
      }
    }
    // de must be a DTextAreaElement; no other element gets a control here.
    TextControl t = new TextControl((DTextAreaElement)de);
    component.add(t);
    return t;
  }

  /**
   * A new document: the controls and scroll bars of the old one go.
   */
  public void reqClear() {
    if (vbar != null) vbar.setVisible(false);
    if (hbar != null) hbar.setVisible(false);
    Component[] cs = component.getComponents();
    DDocument d = getPilot().getDDocument();
    for (int i = 0; i < cs.length; i++) {
      // Controls of the shown document stay in the pane; the scroll bars above are hidden, not
      // removed.
      if (cs[i] instanceof TextControl && ((TextControl)cs[i]).area.doc != d) {
        component.remove(cs[i]);
      }
    }
    super.reqClear();
  }

  /**
   * The control of a TEXTAREA: it moves itself to its box, keeps the element's value, and sends
   * the change event when it loses the focus after an edit and the select event.
   */
  class TextControl extends TextArea implements ObjectPainter, TextListener, FocusListener {
    DTextAreaElement area;
    /** The value last shown or typed. */
    private String shown;
    private boolean changed;
    private int selStart, selEnd;

    TextControl(DTextAreaElement area) {
      super(area.getValue(), area.getRows(), area.getCols(), SCROLLBARS_VERTICAL_ONLY);
      this.area = area;
      shown = area.getValue();
      setFont(new Font("Monospaced", Font.PLAIN, 12));
      setEditable(!area.getReadOnly());
      setEnabled(!area.getDisabled());
      addTextListener(this);
      addFocusListener(this);
      addMouseListener(new MouseAdapter() {
        public void mouseReleased(MouseEvent e) {
          selectionChanged();
        }
      });
      addKeyListener(new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
          selectionChanged();
        }
      });
    }

    public Dimension getPreferredSize() {
      FontMetrics fm = getFontMetrics(getFont());
      // Room for the columns and rows plus a scroll bar and a 2 pixel border each side. 40 columns
      // with a 7 pixel 'm' give 280 + 16 + 4 = 300.
      return new Dimension(area.getCols() * fm.charWidth('m') + SCROLLBAR + 4,
                           area.getRows() * fm.getHeight() + 4);
    }

    /**
     * A value set by a script or a reset is shown here.
     */
    public void paintObject(Graphics g, ObjectBox box) {
      String v = area.getValue();
      // A null value leaves the shown text as it is.
      if (v != null && !v.equals(shown)) {
        // shown is set before setText, so the text event that follows sees no difference and marks
        // no change; a value set by script sends no change event.
        shown = v;
        setText(v);
      }
      box.place(this);
    }

    public void textValueChanged(TextEvent e) {
      String v = getText();
      if (v.equals(shown)) return;
      shown = v;
      area.setValue(v);
      changed = true;
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
      if (changed) {
        // Cleared before dispatching, so each run of edits gives one change event, even if the
        // handler causes another focus loss.
        changed = false;
        area.dispatchChange();
      }
    }

    void selectionChanged() {
      int s = getSelectionStart(), e = getSelectionEnd();
      // An empty selection, or the same range again, sends nothing.
      if (s != e && (s != selStart || e != selEnd)) area.dispatchSelection(s, e);
      selStart = s;
      selEnd = e;
    }
  }

  protected ObjectPainter createScroller() {
    return new Scroller();
  }

  /**
   * Holds an inline frame's component, sized with it.
   */
  protected Container createEmbeddedContainer(EmbeddedObject ref, final Component vw) {
    Container c = new Container() {
      public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // The inner component fills the container from its origin.
        vw.setBounds(0, 0, w, h);
      }
    };
    c.add(vw);
    return c;
  }

  protected Component createFramesDividerComponent() {
    return new Component() {
      public void paint(Graphics g) {
        g.setColor(SystemColor.control);
        g.fill3DRect(0, 0, getWidth(), getHeight(), true);
      }
    };
  }

  /**
   * An object's component is kept in the pane.
   */
  protected void checkAwtTree(ObjectBox owner, Component c) {
    // Adds the component only when the pane is not already its parent.
    if (c.getParent() != component) component.add(c);
  }

  /**
   * select() on a form control selects its text; a text area sends its select event.
   */
  protected void onNodeSelectCall(DNode dn) {
    ObjectPainter op = getNodePainter(dn);
    if (op instanceof TextComponent) ((TextComponent)op).selectAll();
    // Reports the new selection, so select() also sends the select event.
    if (op instanceof TextControl) ((TextControl)op).selectionChanged();
  }

  /**
   * A form control that loses the focus gives the keys back to the pane.
   */
  protected void onNodeBlurEvent(DOMUIEvent uie, DNode dn) {
    ObjectPainter op = getNodePainter(dn);
    // Takes the keys back only when the control holds the focus.
    if (op instanceof Component && ((Component)op).hasFocus()) component.requestFocus();
  }

  /**
   * A form control that gets the focus gets the keys.
   */
  protected void onNodeFocusEvent(DOMUIEvent uie, DNode dn) {
    ObjectPainter op = getNodePainter(dn);
    if (op instanceof Component) ((Component)op).requestFocus();
  }

  /*=============================== Selection ===========================*/

  private Point pressPoint;
  private boolean dragged;

  /**
   * Button 1 marks the document where it is pressed and selects up to the pointer as it drags;
   * the selected text then goes to the clipboard. A press where a drag and drop may start
   * keeps the selection and starts no selecting.
   */
  class Selecting extends MouseAdapter {

    public void mousePressed(MouseEvent e) {
      // Cleared first, so every early return leaves no selecting press. The drag gesture listener
      // checks for this.
      pressPoint = null;
      if (!enableTextSelection || (e.getModifiers() & InputEvent.BUTTON1_MASK) == 0
          || !checkDocumentId()) return;
      // Where the client allows a drag, the press is left to drag and drop.
      if (dropClient != null && dropClient.isGestureListeningEnabled(e.getX(), e.getY())) return;
      pressPoint = e.getPoint();
      dragged = false;
      docMarkDocument(e.getX(), e.getY());
    }

    public void mouseDragged(MouseEvent e) {
      if (pressPoint == null) return;
      dragged = true;
      docSetSelection(pressPoint.x, pressPoint.y, e.getX(), e.getY());
    }

    public void mouseReleased(MouseEvent e) {
      // Only a drag that left a selection copies; a plain click puts nothing on the clipboard.
      if (pressPoint != null && dragged && docIsSelectionActive()) postSelectedToClipboard();
      pressPoint = null;
    }
  }

  /*=============================== Accessible text ===========================*/

  private PaneText accessibleText = new PaneText();

  /**
   * The document's text: its characters are counted over the text boxes in order (getCount);
   * the character, word or sentence at an index is found with findChildByIndex_r
   * and TextBox.getText.
   */
  class PaneText implements AccessibleText {

    private CSSLayout layout() {
      return getPilot().getLayout();
    }

    /**
     * TextBox counts sentences from its word count, so words are counted first.
     */
    public int getCharCount() {
      // The three counts must run in this order. The character count is taken last and returned.
      CSSBox top = layout().topBox;
      top.getCount(AccessibleText.WORD, new Point());
      top.getCount(AccessibleText.SENTENCE, new Point());
      return top.getCount(AccessibleText.CHARACTER, new Point());
    }

    public String getAtIndex(int part, int index) {
      return text(part, index, 0);
    }

    public String getAfterIndex(int part, int index) {
      return text(part, index, 1);
    }

    public String getBeforeIndex(int part, int index) {
      return text(part, index, -1);
    }

    /**
     * The part holding the character at index, or the one delta parts from it.
     */
    private String text(int part, int index, int delta) {
      // The part must be CHARACTER, WORD or SENTENCE, and index a character in the text. The count
      // is taken again on each call.
      if (part < AccessibleText.CHARACTER || part > AccessibleText.SENTENCE || index < 0 || index >= getCharCount()) return null;
      CSSBox top = layout().topBox;
      AccessPosition pos = new AccessPosition();
      // The character's box is looked up first, to fill pos with the word and sentence that hold
      // it.
      String s = ((TextBox)top.findChildByIndex_r(AccessibleText.CHARACTER, index, new Point())).getText(AccessibleText.CHARACTER, index, pos);
      if (part == AccessibleText.CHARACTER && delta == 0) return s;
      // A character in word 5 with delta -1 asks for word 4.
      int i = (part == AccessibleText.CHARACTER ? index : part == AccessibleText.WORD ? pos._wordInDoc : pos._sentenceInDoc) + delta;
      TextBox b = (TextBox)top.findChildByIndex_r(part, i, new Point());
      // null before the first part or after the last one.
      return b == null ? null : b.getText(part, i, pos);
    }

    public int getIndexAtPoint(Point p) {
      return layout().offsetAt(p.x, p.y, getScrollX(), getScrollY(), false);
    }

    public Rectangle getCharacterBounds(int i) {
      return null;
    }

    public int getCaretPosition() {
      return layout().getSelectionEnd();
    }

    public AttributeSet getCharacterAttribute(int i) {
      return null;
    }

    public int getSelectionStart() {
      return layout().getSelectionStart();
    }

    public int getSelectionEnd() {
      return layout().getSelectionEnd();
    }

    public String getSelectedText() {
      return layout().getSelectedText();
    }
  }

  /*=============================== Drag and drop ===========================*/

  private ICEDropClient dropClient;

  /**
   * Installs drag and drop once: a drag the client allows where it starts carries
   * getDragPayload as text; a dropped file, URL or text goes to packageDropped.
   */
  public void setDropClient(ICEDropClient dropSource) {
    // The recognizer and the drop target are installed only on the first call. Later calls only
    // swap the client, which the listeners read at each event.
    if (dropClient == null) {
      DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component,
        DnDConstants.ACTION_COPY, new DragGestureListener() {
          public void dragGestureRecognized(DragGestureEvent e) {
            Point p = e.getDragOrigin();
            // not while a press selects text
            if (pressPoint == null && dropClient.isGestureListeningEnabled(p.x, p.y)) {
              e.startDrag(null, new StringSelection(dropClient.getDragPayload()));
            }
          }
        });
      new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, new DropTargetAdapter() {
        public void drop(DropTargetDropEvent e) {
          // The drop is accepted before the transferable is read, which drag and drop requires.
          e.acceptDrop(e.getDropAction());
          String s = null;
          try {
            Transferable t = e.getTransferable();
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
              List files = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
              // Only the first of several dropped files is used.
              s = ((File)files.get(0)).toURI().toString();
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
              s = ((String)t.getTransferData(DataFlavor.stringFlavor)).trim();
            }
          } catch (Exception ex) {
            Debug.p("drop: " + ex);
          }
          // Reports failure when neither a file nor text could be read.
          e.dropComplete(s != null);
          if (s != null) dropClient.packageDropped(s);
        }
      });
    }
    dropClient = dropSource;
  }
}
