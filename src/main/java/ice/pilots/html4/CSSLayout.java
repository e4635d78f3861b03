package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

/**
 * The boxes of a document, built from its DOM with the cascaded styles, laid out at the
 * pane's size and painted.
 */
class CSSLayout {

  DDocument doc;
  DocPaneXml docPane;
  /** The root element's box; the BODY block is its first child. */
  CSSBox topBox;
  OutlinePainter outlinePainter = new OutlinePainter();
  /** 256 is 1:1 */
  int zoom = 256;

  private ThePilot pilot;
  private StormData sdata = new StormData();
  private CSSStyleSheet sheet;
  private FocusManager focusManager;
  private Vector fixedBoxes = new Vector();
  private boolean scrollToFocus = true;
  private boolean loadQueued;
  private int width;
  private int height;

  CSSLayout(ThePilot pilot, DDocument doc, DocPaneXml docPane) {
    this.pilot = pilot;
    this.doc = doc;
    this.docPane = docPane;
    sheet = new CSSStyleSheet(sdata);
    try {
      sheet.parse(new StringReader(CSSStyleSheet.HTML_DEFAULTS), false);
    } catch (IOException ex) {
      Debug.p("default styles: " + ex);
    }
    readStyleSheets(doc);
    DElement root = (DElement)doc.getDocumentElement();
    if (root != null) topBox = makeBox(root, null);
    if (topBox == null) topBox = new BlockBox(null, new CSSAttribs(sdata.fontCache, null), this);
    focusManager = new DirectionFocusManager(doc, this, pilot);
  }

  FontCache getFontCache() {
    return sdata.fontCache;
  }

  FocusManager getFocusManager() {
    return focusManager;
  }

  void setScrollToFocus(boolean b) {
    scrollToFocus = b;
  }

  boolean isScrollToFocus() {
    return scrollToFocus;
  }

  /*=============================== Styles ===========================*/

  /**
   * The STYLE elements and the LINK rel=stylesheet sheets, in document order.
   */
  private void readStyleSheets(DNode n) {
    for (DNode c = n.getFirstDChild(); c != null; c = c.next) {
      if (!(c instanceof DElement)) continue;
      DElement e = (DElement)c;
      try {
        if (e.tagId == 76) {
          sheet.parse(new StringReader(e.getTextContent()), true);
        } else if (e.tagId == 54 && "stylesheet".equalsIgnoreCase(e.getAttribute(90))
                   && e.getAttribute(46) != null) {
          URL url = new URL(doc.resolveUrl(e.getAttribute(46)));
          sheet.parse(new InputStreamReader(url.openStream(), "UTF-8"), true);
        }
      } catch (IOException ex) {
        Debug.p("style sheet: " + ex);
      }
      readStyleSheets(e);
    }
  }

  /*=============================== Boxes ===========================*/

  /**
   * The box of a node and its children, added to parent; null for a node that shows nothing.
   */
  CSSBox makeBox(DNode n, CSSBox parent) {
    if (n instanceof DTextNode) {
      if (parent == null) return null;
      DTextNode t = (DTextNode)n;
      prepareText(t, parent.css.white_space == CSSLookup.PRE);
      TextBox tb = new TextBox(t, this);
      parent.addChild(tb);
      return tb;
    }
    if (!(n instanceof DElement)) return null;
    DElement e = (DElement)n;
    CSSAttribs a = new CSSAttribs(sdata.fontCache, parent == null ? null : parent.css);
    sheet.applyStyle(e, a);
    if (a.display == CSSLookup.NONE) return null;
    CSSBox b = createBox(e, a, parent);
    if (parent != null) parent.addChild(b);
    if (a.position == CSSLookup.FIXED) fixedBoxes.addElement(b);
    if (e.tagId == 46) {
      b.addChild(new ObjectBox(this, new ImageObjectPainter(e, this)));
    } else if (e.tagId == 82 && docPane != null) {
      b.addChild(new ObjectBox(this, docPane.createFormControl(e)));
    } else {
      for (DNode c = e.getFirstDChild(); c != null; c = c.next) makeBox(c, b);
    }
    return b;
  }

  /**
   * The box kind by display; a block inside an inline box is laid out inline.
   */
  private CSSBox createBox(DElement e, CSSAttribs a, CSSBox parent) {
    int d = a.display;
    if (parent != null && parent.getType() == 0) d = CSSLookup.INLINE;
    switch (d) {
      case CSSLookup.BLOCK :
      case CSSLookup.LIST_ITEM :
      case CSSLookup.TABLE_CAPTION :
        return new BlockBox(e, a, this);
      case CSSLookup.TABLE :
      case CSSLookup.INLINE_TABLE :
        return new TableBox(e, a, this);
      case CSSLookup.TABLE_ROW_GROUP :
      case CSSLookup.TABLE_HEADER_GROUP :
      case CSSLookup.TABLE_FOOTER_GROUP :
        return new TableRowGroupBox(e, a, this);
      case CSSLookup.TABLE_ROW :
        return new TableRowBox(e, a, this);
      case CSSLookup.TABLE_CELL :
        return new TableCellBox(e, a, this);
    }
    return new InlineBox(e, a, this);
  }

  /**
   * Outside pre text, each run of white space shows as one space.
   */
  private static void prepareText(DTextNode t, boolean pre) {
    boolean changed = t.isPre != pre;
    t.isPre = pre;
    if (!pre) {
      char[] s = t.text;
      char[] d = new char[s.length];
      int n = 0;
      for (int i = 0; i < s.length; i++) {
        char c = s[i];
        boolean ws = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
        if (!ws) d[n++] = c;
        else if (n == 0 || d[n - 1] != ' ') d[n++] = ' ';
        if (n <= i || d[n - 1] != c) changed = true;
      }
      if (changed) {
        t.text = new char[n];
        System.arraycopy(d, 0, t.text, 0, n);
        changed = true;
      }
    }
    if (changed) t.init();
  }

  /*=============================== Layout ===========================*/

  void layout(int viewportWidth, int viewportHeight) {
    CSSAttribs c = topBox.css;
    int ml = BlockBox.margin(c, 3, viewportWidth), mr = BlockBox.margin(c, 1, viewportWidth);
    topBox.ox = ml;
    topBox.oy = c.margin_top;
    topBox.width = viewportWidth - ml - mr;
    topBox.layout(viewportHeight);
    width = Math.max(viewportWidth, topBox.ox + topBox.width + mr);
    height = topBox.oy + topBox.height + c.margin_bottom;
  }

  /**
   * After the first layout the document's load event is queued.
   */
  void postLayout() {
    if (!loadQueued) {
      loadQueued = true;
      DOMEvent e = doc.createDOMEvent(13);
      e.target = doc;
      new DomEventItem(doc, e).post();
    }
  }

  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  boolean containsFixedBoxes() {
    return fixedBoxes.size() > 0;
  }

  /**
   * Paints the page with g at the document's origin; fixed boxes wait for paintFixed.
   */
  void paint(Graphics g) {
    outlinePainter.drawBox(g, topBox, topBox.ox, topBox.oy);
    outlinePainter.paintOutlines(g);
  }

  /**
   * Paints the fixed boxes with g at the pane's origin.
   */
  void paintFixed(Graphics g) {
    for (int i = 0; i < fixedBoxes.size(); i++) {
      CSSBox b = (CSSBox)fixedBoxes.elementAt(i);
      Point p = new Point();
      b.findAbsolutePosition(p);
      outlinePainter.drawBox(g, b, p.x, p.y);
    }
    outlinePainter.paintOutlines(g);
  }

  void dispose() {
    topBox.dispose();
  }

  /**
   * Builds the boxes again from the document, after it changed.
   */
  void rebuild() {
    DElement root = (DElement)doc.getDocumentElement();
    topBox.dispose();
    fixedBoxes.removeAllElements();
    topBox = root == null ? null : makeBox(root, null);
    if (topBox == null) topBox = new BlockBox(null, new CSSAttribs(sdata.fontCache, null), this);
  }

  /**
   * The box of a node, or null when it has none.
   */
  CSSBox findBox(DNode n) {
    return findBox(topBox, n);
  }

  private static CSSBox findBox(CSSBox b, DNode n) {
    if (b.getDomNode() == n) return b;
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) {
      CSSBox r = findBox(c, n);
      if (r != null) return r;
    }
    return null;
  }

  /*=============================== Events ===========================*/

  void handleEvent(DOMUIEvent uie) {
    if (uie.target == null) uie.target = doc;
    doc.processEvent(uie);
  }

  /*=============================== Selection and highlights ===========================*/

  boolean isSelection() {
    return false;
  }

  boolean isInSelection(DTextNode t) {
    return false;
  }

  boolean isInSelection(int x, int y, int sx, int sy) {
    return false;
  }

  DTextNode getStartContainer() {
    return null;
  }

  DTextNode getEndContainer() {
    return null;
  }

  int getSelectionStart() {
    return 0;
  }

  int getSelectionEnd() {
    return 0;
  }

  String getSelectedText() {
    return null;
  }

  void markDocument(int x, int y, int sx, int sy) {
  }

  void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) {
  }

  void clearSelection() {
  }

  void postSelectedToClipboard() {
  }

  Color getSelectionColor() {
    return docPane.getSelectionColor();
  }

  Color getSelectionBackground() {
    return docPane.getSelectionBackground();
  }

  void defineHighlight(int start, int end) {
  }

  void clearHighlights() {
  }

  Color getHighlightColor() {
    return Color.black;
  }

  Color getHighlightBackground() {
    return Color.yellow;
  }

  String getHyperlinkAt(int x, int y, int sx, int sy) {
    return null;
  }
}
