package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.AccessibleText;
import javax.imageio.ImageIO;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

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
  private CSSCounters counters = new CSSCounters();
  /** The counters that the parent's children reset: in scope up to the parent's end. */
  private Vector scope = new Vector();
  private Hashtable images = new Hashtable();
  private boolean scrollToFocus = true;
  private boolean loadQueued;
  private int width;
  private int height;

  /**
   * The default sheet is parsed before the document's sheets, and the boxes are built before the
   * focus manager, which is handed this layout.
   */
  CSSLayout(ThePilot pilot, DDocument doc, DocPaneXml docPane) {
    this.pilot = pilot;
    this.doc = doc;
    this.docPane = docPane;
    sheet = new CSSStyleSheet(sdata);
    try {
      sheet.parse(new StringReader(CSSStyleSheet.HTML_DEFAULTS), false);
    } catch (IOException ex) {
      // A failure here is only logged; the document's own sheets are still read.
      Debug.p("default styles: " + ex);
    }
    readStyleSheets(doc);
    rebuild();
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
        // An element's own sheet is read before those of its descendants, so sheets come in
        // document order.
        if (e.tagId == 76) {
          sheet.parse(new StringReader(e.getTextContent()), true);
        } else if (e.tagId == 54 && "stylesheet".equalsIgnoreCase(e.getAttribute(90))
                   && e.getAttribute(46) != null) {
          // A malformed href throws MalformedURLException, which is an IOException, so it is
          // logged like a failed read.
          URL url = new URL(doc.resolveUrl(e.getAttribute(46)));
          // A linked sheet is always read as UTF-8.
          sheet.parse(new InputStreamReader(url.openStream(), "UTF-8"), true);
        }
      } catch (IOException ex) {
        Debug.p("style sheet: " + ex);
      }
      // The children are read even when this element's sheet failed.
      readStyleSheets(e);
    }
  }

  /*=============================== Boxes ===========================*/

  /**
   * The box of a node and its children, added to parent; null for a node that shows nothing.
   */
  CSSBox makeBox(DNode n, CSSBox parent) {
    if (n instanceof DTextNode) {
      // Text with no parent box has nothing to go in.
      if (parent == null) return null;
      DTextNode t = (DTextNode)n;
      // Unless the parent's white-space is pre, this collapses the DOM node's own characters in
      // place.
      prepareText(t, parent.css.white_space == CSSLookup.PRE);
      // white space around HEAD and BODY: BODY's box is the first of the root's
      if (parent.parentBox == null && t.isEmpty()) return null;
      TextBox tb = new TextBox(t, this);
      parent.addChild(tb);
      return tb;
    }
    if (!(n instanceof DElement)) return null;
    DElement e = (DElement)n;
    // A null parent starts a new tree, so counters and scopes left from an earlier build are
    // dropped.
    if (parent == null) {
      counters.clear();
      scope.removeAllElements();
    }
    CSSAttribs a = new CSSAttribs(sdata.fontCache, parent == null ? null : parent.css);
    sheet.applyStyle(e, a);
    // A display:none element gets no box, and its children and counters are never visited.
    if (a.display == CSSLookup.NONE) return null;
    CSSBox b = createBox(e, a, parent);
    if (parent != null) parent.addChild(b);
    // Collected so paintFixed can paint them at the pane's origin; rebuild empties the list.
    if (a.position == CSSLookup.FIXED) fixedBoxes.addElement(b);
    // The children get a new scope. Counters they reset go into pushed and are popped when this
    // element is left.
    Vector outer = scope, pushed = scope = new Vector();
    enterCounters(e, a, b, outer, pushed);
    // These elements get one replaced box, and their DOM children and :before/:after get none.
    if (e.tagId == 46) {
      b.addChild(new ObjectBox(this, new ImageObjectPainter(e, this, a)));
    } else if (e.tagId == 82 && docPane != null) {
      b.addChild(new ObjectBox(this, docPane.createFormControl(e)));
    } else if (e.tagId == 45 && docPane != null) {
      // Made once and kept on the element, so a rebuild reuses it.
      if (e.embedded == null) e.embedded = new EmbeddedObject(e, pilot);
      b.addChild(new ObjectBox(this, e.embedded));
    } else {
      makePseudo(e, a, b, "before", pushed);
      for (DNode c = e.getFirstDChild(); c != null; c = c.next) makeBox(c, b);
      makePseudo(e, a, b, "after", pushed);
    }
    // Called once all of the table's children have been added.
    if (b instanceof TableBox) ((TableBox)b).notifyChildrenGenerated();
    // The outer scope comes back first, then the resets of this element's list and of its children
    // are undone.
    scope = outer;
    counters.removeCounters(pushed);
    return b;
  }

  /**
   * Counters on entering an element, in document order: counter-reset pushes (pairs added to
   * outer, popped when the parent is left; a sibling's counter is set again), OL and UL reset
   * list-item (pairs added to pushed, popped when the element is left; OL start sets it),
   * counter-increment adds, a list item counts (LI value sets) and takes its marker.
   */
  private void enterCounters(DElement e, CSSAttribs a, CSSBox b, Vector outer, Vector pushed) {
    // counter_reset is a flat list of name, value pairs, read two at a time.
    for (int i = 0; a.counter_reset != null && i < a.counter_reset.size(); i += 2) {
      Vector v = new Vector(a.counter_reset.subList(i, i + 2));
      // A name that an earlier sibling already reset under the same parent is only set again. Two
      // siblings with counter-reset: c leave one level of c, not two.
      if (outer.contains(v.elementAt(0))) {
        counters.updateCounters(v);
      } else {
        counters.resetCounters(v);
        outer.addAll(v);
      }
    }
    if (e != null && (e.tagId == 61 || e.tagId == 90)) {
      Vector v = listItem(0);
      counters.resetCounters(v);
      pushed.addAll(v);
      // The counter is set to start minus one, so the first item's increment lands on start:
      // start="5" sets 4 and the first item shows 5.
      if (e.tagId == 61 && e.getAttribute(104) != null) {
        counters.updateCounters(listItem(CSSUtil.parseInt(e.getAttribute(104), 1) - 1));
      }
    }
    // The element's counter-increment runs before its own list-item count.
    if (a.counter_increment != null) counters.incCounters(a.counter_increment);
    if (e != null && a.display == CSSLookup.LIST_ITEM) {
      // A value attribute sets the counter without counting: value="3" gives 3, and the next item
      // without one gives 4.
      if (e.getAttribute(114) != null) counters.updateCounters(listItem(CSSUtil.parseInt(e.getAttribute(114), 1)));
      else counters.incCounters(listItem(1));
      int t = a.list_style_type;
      // Only block list items with a numbered style get a text marker: the counter in style t,
      // followed by a dot.
      if (b instanceof BlockBox && t != CSSLookup.NONE && t != CSSLookup.DISC && t != CSSLookup.CIRCLE
          && t != CSSLookup.SQUARE) {
        ((BlockBox)b).marker = counters.getCounterValue("list-item", false, null, t) + ".";
      }
    }
  }

  /**
   * A one-pair counter list, in the name, value form the counters methods take.
   */
  private static Vector listItem(int value) {
    Vector v = new Vector();
    v.addElement("list-item");
    v.addElement(new Integer(value));
    return v;
  }

  /**
   * The :before or :after content of e: a box of the pseudo style holding a text node that is
   * not in the DOM; the pseudo element's counters count first.
   */
  private void makePseudo(DElement e, CSSAttribs a, CSSBox b, String which, Vector pushed) {
    CSSAttribs p = sheet.getPseudoStyle(e, which, a);
    if (p == null || p.content == null || p.display == CSSLookup.NONE) return;
    // With no element and no box, only counter-reset and counter-increment apply. The resets go
    // into the element's pushed scope, so they end with the element. They run before the content
    // is read, so counter() sees the pseudo element's own increment.
    enterCounters(null, p, null, pushed, pushed);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < p.content.size(); i++) {
      Object o = p.content.elementAt(i);
      if (o instanceof String) {
        sb.append(o);
      } else {
        // {name, separator, style}; a separator marks the counters() form.
        Object[] c = (Object[])o;
        sb.append(counters.getCounterValue((String)c[0], c[1] != null, (String)c[1], ((Integer)c[2]).intValue()));
      }
    }
    // The pseudo box has no element.
    CSSBox pb = createBox(null, p, b);
    b.addChild(pb);
    // The text node is made by the document but never inserted; empty content leaves the box
    // without text.
    if (sb.length() > 0) makeBox((DTextNode)doc.createTextNode(sb.toString()), pb);
  }

  /**
   * The box kind by display; a block inside an inline box is laid out inline.
   */
  private CSSBox createBox(DElement e, CSSAttribs a, CSSBox parent) {
    // The background image is loaded when the box is made, once per URL.
    if (a.background_image_url != null) a.background_image = loadImage(a.background_image_url);
    int d = a.display;
    // Any child of a type 0 parent becomes an inline box, whatever its display.
    if (parent != null && parent.getType() == 0) d = CSSLookup.INLINE;
    switch (d) {
      case CSSLookup.BLOCK :
      case CSSLookup.LIST_ITEM :
      case CSSLookup.TABLE_CAPTION :
        return new BlockBox(e, a, this);
      case CSSLookup.TABLE :
      case CSSLookup.INLINE_TABLE :
        return new TableBox(e, a, this);
      // the parts of a table are blocks outside the boxes they belong in
      case CSSLookup.TABLE_ROW_GROUP :
      case CSSLookup.TABLE_HEADER_GROUP :
      case CSSLookup.TABLE_FOOTER_GROUP :
        if (parent instanceof TableBox) return new TableRowGroupBox(e, a, this);
        return new BlockBox(e, a, this);
      case CSSLookup.TABLE_ROW :
        if (parent instanceof TableBox || parent instanceof TableRowGroupBox) return new TableRowBox(e, a, this);
        return new BlockBox(e, a, this);
      case CSSLookup.TABLE_CELL :
        if (parent instanceof TableBox || parent instanceof TableRowGroupBox || parent instanceof TableRowBox) {
          return new TableCellBox(e, a, this);
        }
        return new BlockBox(e, a, this);
    }
    // Every other display ends here, inline-block, table-column and table-column-group included.
    return new InlineBox(e, a, this);
  }

  /**
   * The image at a URL resolved against the document, loaded once; null when it can't be had.
   */
  Image loadImage(String src) {
    String url = doc.resolveUrl(src);
    // The cache is keyed by the resolved URL, so different spellings of one address share an
    // entry.
    Object img = images.get(url);
    try {
      // The image is read only on a miss. ImageIO.read gives null when no reader takes the data,
      // and that is kept as a failure too.
      if (img == null) img = ImageIO.read(new URL(url));
    } catch (IOException ex) {
    }
    // one that can't be had is kept as its URL
    images.put(url, img == null ? url : img);
    // A cached URL string marks an earlier failure and gives null without another read.
    return img instanceof Image ? (Image)img : null;
  }

  /**
   * Outside pre text, each run of white space shows as one space.
   */
  private static void prepareText(DTextNode t, boolean pre) {
    // Starts true when the pre flag flips, so the node is initialised again even when its text
    // stays the same.
    boolean changed = t.isPre != pre;
    t.isPre = pre;
    if (!pre) {
      char[] s = t.text;
      char[] d = new char[s.length];
      int n = 0;
      for (int i = 0; i < s.length; i++) {
        char c = s[i];
        // Leading and trailing runs are kept as one space each: "  a\tb " becomes " a b ".
        boolean ws = c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
        if (!ws) d[n++] = c;
        else if (n == 0 || d[n - 1] != ' ') d[n++] = ' ';
        // A change is marked when the output falls behind the input or holds a different
        // character. "a  b" changes at the second space; a lone tab changes at once.
        if (n <= i || d[n - 1] != c) changed = true;
      }
      if (changed) {
        // The text is copied at its new length only when it changed.
        t.text = new char[n];
        System.arraycopy(d, 0, t.text, 0, n);
      }
    }
    if (changed) t.init();
  }

  /*=============================== Layout ===========================*/

  void layout(int viewportWidth, int viewportHeight) {
    CSSAttribs c = topBox.css;
    // The top box sits between its side margins, taken against the viewport width; its own layout
    // gets the viewport height.
    int ml = BlockBox.margin(c, 3, viewportWidth), mr = BlockBox.margin(c, 1, viewportWidth);
    topBox.ox = ml;
    topBox.oy = c.margin_top;
    topBox.width = viewportWidth - ml - mr;
    topBox.layout(viewportHeight);
    // Never narrower than the viewport, and wider when content reaches past it: viewport 800,
    // right edge 950 and right margin 8 give 958.
    width = Math.max(viewportWidth, right(topBox, 0) + mr);
    height = topBox.oy + topBox.height + c.margin_bottom;
    // the page's background fills the pane: the BODY's, else the root's
    CSSBox body = topBox.getFirstChild();
    Color bg = body != null && body.element != null && body.element.tagId == 13 ? body.css.background_color : null;
    if (bg == null) bg = topBox.css.background_color;
    // White when neither box sets a background colour.
    if (docPane != null) docPane.init(bg == null ? 0xffffff : bg.getRGB());
  }

  /**
   * The right edge of the widest box in b or its lines, b's parent at x.
   */
  private static int right(CSSBox b, int x) {
    // x turns from the parent's left edge into b's left edge.
    x += b.ox;
    int r = x + b.width;
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) {
      // Inline-level children are skipped here; their extent is counted through the line chunks
      // below.
      if (!BlockBox.isInlineLevel(c)) r = Math.max(r, right(c, x));
    }
    if (b instanceof BlockBox) {
      Vector lines = ((BlockBox)b).lines;
      for (int i = 0; i < lines.size(); i++) {
        // Each line is an Object[] whose element 1 is the Vector of chunks; a chunk's px is
        // relative to the block.
        Vector chunks = (Vector)((Object[])lines.elementAt(i))[1];
        for (int k = 0; k < chunks.size(); k++) {
          BlockBox.Chunk ck = (BlockBox.Chunk)chunks.elementAt(k);
          r = Math.max(r, x + ck.px + ck.w);
        }
      }
    }
    return r;
  }

  /**
   * After each layout the focusable elements are found again; after the first the document's
   * load event is queued.
   */
  void postLayout() {
    focusManager.refresh();
    // The load event is queued once for the life of this layout, after its first layout; later
    // layouts only refresh the focus list.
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
    // Outlines go after all the boxes so they lie over them.
    outlinePainter.paintOutlines(g);
    Rectangle r = focusManager.getFocusRect();
    if (r != null) {
      g.setColor(Color.black);
      // One pixel outside the focus rectangle on each side, since drawRect covers width + 1
      // pixels.
      g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
    }
  }

  /**
   * Paints the fixed boxes with g at the pane's origin.
   */
  void paintFixed(Graphics g) {
    for (int i = 0; i < fixedBoxes.size(); i++) {
      CSSBox b = (CSSBox)fixedBoxes.elementAt(i);
      Point p = new Point();
      // The position is found again on each paint.
      b.findAbsolutePosition(p);
      outlinePainter.drawBox(g, b, p.x, p.y);
    }
    // Outlines go after the fixed boxes, as in paint.
    outlinePainter.paintOutlines(g);
  }

  void dispose() {
    topBox.dispose();
    Vector v = new Vector();
    // Iframe objects are disposed from the whole document, not only from the boxes.
    DElement.collectElements(doc, "iframe", v);
    for (int i = 0; i < v.size(); i++) {
      DElement e = (DElement)v.elementAt(i);
      if (e.embedded != null) e.embedded.dispose();
    }
  }

  /**
   * Builds the boxes again from the document, after it changed.
   */
  void rebuild() {
    DElement root = (DElement)doc.getDocumentElement();
    // The old boxes are disposed first; makeBox collects the fixed boxes again.
    if (topBox != null) topBox.dispose();
    fixedBoxes.removeAllElements();
    topBox = root == null ? null : makeBox(root, null);
    // topBox is never null, so layout and paint also work on an empty document.
    if (topBox == null) topBox = new BlockBox(null, new CSSAttribs(sdata.fontCache, null), this);
  }

  /**
   * The box of a node, or null when it has none.
   */
  CSSBox findBox(DNode n) {
    return findBox(topBox, n);
  }

  private static CSSBox findBox(CSSBox b, DNode n) {
    // Depth first, and the first box found wins.
    if (b.getDomNode() == n) return b;
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) {
      CSSBox r = findBox(c, n);
      if (r != null) return r;
    }
    return null;
  }

  /*=============================== Events ===========================*/

  /**
   * Key events go to the focused element, mouse events to the element under the pointer;
   * then they are dispatched, with their default action unless the pane gave one.
   */
  void handleEvent(DOMUIEvent uie) {
    InputEvent se = uie.getSystemEvent();
    if (uie.target == null && se instanceof MouseEvent) {
      MouseEvent me = (MouseEvent)se;
      // Mouse coordinates are in the pane; adding the scroll offsets makes them document
      // coordinates.
      uie.target = nodeAt(me.getX() + docPane.getScrollX(), me.getY() + docPane.getScrollY());
    } else if (uie.target == null) {
      uie.target = focusManager.getFocusedNode();
    }
    // With nothing else found, the document itself is the target.
    if (uie.target == null) uie.target = doc;
    // An action the pane set is kept.
    if (uie.action == null) uie.action = defaultAction(uie);
    doc.processEvent(uie);
  }

  /**
   * The element at a point of the document: a text's parent, an image's map area, a replaced
   * box's element.
   */
  DNode nodeAt(int x, int y) {
    Point rv = new Point();
    // The coordinates are relative to the top box; rv gets the point inside the box found.
    CSSBox b = topBox.getBoxAt(x - topBox.ox, y - topBox.oy, rv);
    DNode area = b instanceof ObjectBox ? ((ObjectBox)b).areaAt(rv.x, rv.y) : null;
    if (area != null) return area;
    while (b != null && b.getDomNode() == null) b = b.parentBox;
    // The loop above climbs from boxes with no node, such as pseudo-element boxes, to the nearest
    // ancestor that has one; a text stands in for its parent.
    DNode n = b == null ? null : b.getDomNode();
    return n instanceof DTextNode ? n.parent : n;
  }

  /**
   * The link (an A or AREA with an href) that holds n, or null.
   */
  private static DElement linkOf(DNode n) {
    while (n != null && !((n.tagId == 1 || n.tagId == 6) && ((DElement)n).getAttribute(46) != null)) {
      n = n.parent;
    }
    return (DElement)n;
  }

  /**
   * A click on a link, or ENTER on a focused one, follows it; arrow keys move the focus, or
   * scroll a line that way when no link on screen lies that way.
   */
  private EventListener defaultAction(DOMUIEvent uie) {
    InputEvent se = uie.getSystemEvent();
    // 0 for anything that is not a key event, so it matches no key below.
    final int key = se instanceof KeyEvent ? ((KeyEvent)se).getKeyCode() : 0;
    final DElement link = linkOf(uie.target);
    if (link != null && (uie.typeId == 1 || (uie.typeId == 9 && key == KeyEvent.VK_ENTER))) {
      return new EventListener() {
        public void handleEvent(Event e) {
          // The href is read and resolved when the action runs, not when it is made.
          doc.getDomView().load(doc.resolveUrl(link.getAttribute(46)));
        }
      };
    }
    // VK_LEFT, VK_UP, VK_RIGHT and VK_DOWN are consecutive codes, so this range holds just the
    // four arrows.
    if (uie.typeId == 9 && key >= KeyEvent.VK_LEFT && key <= KeyEvent.VK_DOWN) {
      return new EventListener() {
        public void handleEvent(Event e) {
          scrollToFocus = true;
          // Scrolls by AwtDocPane.SCROLLBAR pixels, only in an AwtDocPane and only when the focus
          // did not move. DOWN adds that amount to the vertical offset.
          if (!focusManager.localDFM(key) && docPane instanceof AwtDocPane) {
            int dx = key == KeyEvent.VK_LEFT ? -1 : key == KeyEvent.VK_RIGHT ? 1 : 0;
            int dy = key == KeyEvent.VK_UP ? -1 : key == KeyEvent.VK_DOWN ? 1 : 0;
            int d = AwtDocPane.SCROLLBAR;
            ((AwtDocPane)docPane).scrollTo(docPane.getScrollX() + dx * d, docPane.getScrollY() + dy * d);
          }
        }
      };
    }
    return null;
  }

  /*=============================== Selection and highlights ===========================*/

  /** The selected document characters [selStart, selEnd), counted over the text boxes in order. */
  private int selStart;
  private int selEnd;
  private DTextNode selStartNode;
  private DTextNode selEndNode;
  /** The text nodes the selection touches, and the boxes it was made on. */
  private Hashtable selNodes = new Hashtable();
  private CSSBox selTop;
  private Vector highlighted = new Vector();

  boolean isSelection() {
    // A selection belongs to the tree it was made on; after a rebuild it reads as none without
    // being cleared.
    return selStartNode != null && selTop == topBox;
  }

  boolean isInSelection(DTextNode t) {
    return isSelection() && selNodes.containsKey(t);
  }

  boolean isInSelection(int x, int y, int sx, int sy) {
    int i = offsetAt(x, y, sx, sy, false);
    // A point off the text gives -1, which is never inside the selection.
    return isSelection() && i >= selStart && i < selEnd;
  }

  DTextNode getStartContainer() {
    return selStartNode;
  }

  DTextNode getEndContainer() {
    return selEndNode;
  }

  int getSelectionStart() {
    return selStart;
  }

  int getSelectionEnd() {
    return selEnd;
  }

  String getSelectedText() {
    if (!isSelection()) return null;
    StringBuffer sb = new StringBuffer();
    Vector v = textBoxes(selStart, selEnd);
    for (int i = 0; i < v.size(); i++) {
      TextBox tb = (TextBox)v.elementAt(i);
      char[] t = tb.getText();
      // The selection is clipped to each box. A box starting at 100 with 20 characters, under
      // selection [105, 130), gives characters 5 to 19.
      int s = Math.max(selStart - tb._startingCharOffset, 0);
      sb.append(t, s, Math.min(selEnd - tb._startingCharOffset, t.length) - s);
    }
    return sb.toString();
  }

  /**
   * A press starts a new selection.
   */
  void markDocument(int x, int y, int sx, int sy) {
    // The press point is not used here.
    clearSelection();
  }

  /**
   * Selects the characters from the one under x1, y1 to the one under x2, y2, both included;
   * a point off the text keeps the last selection.
   */
  void setSelection(int x1, int y1, int x2, int y2, int sx, int sy) {
    int a = offsetAt(x1, y1, sx, sy, true), b = offsetAt(x2, y2, sx, sy, true);
    // If either end is off the text, the old selection is kept.
    if (a < 0 || b < 0) return;
    selStart = Math.min(a, b);
    // The end character is included: a = 12 and b = 7 select [7, 13).
    selEnd = Math.max(a, b) + 1;
    Vector v = textBoxes(selStart, selEnd);
    selNodes.clear();
    for (int i = 0; i < v.size(); i++) {
      DNode n = ((CSSBox)v.elementAt(i)).getDomNode();
      selNodes.put(n, n);
    }
    selStartNode = (DTextNode)((CSSBox)v.firstElement()).getDomNode();
    selEndNode = (DTextNode)((CSSBox)v.lastElement()).getDomNode();
    // Recorded so isSelection can tell this selection from one on an older tree.
    selTop = topBox;
    repaintPane();
  }

  void clearSelection() {
    selStartNode = selEndNode = null;
    selStart = selEnd = 0;
    selNodes.clear();
    repaintPane();
  }

  void postSelectedToClipboard() {
    String s = getSelectedText();
    if (s != null) {
      StringSelection ss = new StringSelection(s);
      // The selection serves as its own clipboard owner.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
    }
  }

  Color getSelectionColor() {
    return docPane.getSelectionColor();
  }

  Color getSelectionBackground() {
    return docPane.getSelectionBackground();
  }

  /**
   * Highlights the document characters [start, end) in each text box they fall in.
   */
  void defineHighlight(int start, int end) {
    Vector v = textBoxes(start, end);
    for (int i = 0; i < v.size(); i++) {
      TextBox tb = (TextBox)v.elementAt(i);
      tb.highlightArea(Math.max(start - tb._startingCharOffset, 0),
                       Math.min(end - tb._startingCharOffset, tb.getText().length));
      // Kept so clearHighlights can reach them; highlights pile up until then.
      highlighted.addElement(tb);
    }
    repaintPane();
  }

  void clearHighlights() {
    for (int i = 0; i < highlighted.size(); i++) {
      ((TextBox)highlighted.elementAt(i)).clearHighlights();
    }
    highlighted.removeAllElements();
    repaintPane();
  }

  Color getHighlightColor() {
    return Color.black;
  }

  Color getHighlightBackground() {
    return Color.yellow;
  }

  /**
   * The resolved href of the link under the pane point, or null.
   */
  String getHyperlinkAt(int x, int y, int sx, int sy) {
    // The pane point plus the scroll offsets.
    DElement link = linkOf(nodeAt(x + sx, y + sy));
    return link == null ? null : doc.resolveUrl(link.getAttribute(46));
  }

  /**
   * The document offset of the character under the pane point, or -1; with near, a point
   * beside the text of a line takes the nearest character of that line.
   */
  int offsetAt(int x, int y, int sx, int sy, boolean near) {
    // The result is unused; the call runs before any _startingCharOffset is read below.
    topBox.getCount(AccessibleText.CHARACTER, new Point());
    Point rv = new Point();
    CSSBox b = topBox.getBoxAt(x + sx - topBox.ox, y + sy - topBox.oy, rv);
    // With near, a point inside a block but off its text goes to the line whose band holds rv.y,
    // with th[0] as the top and th[1] as the height.
    if (near && b instanceof BlockBox) {
      Vector lines = ((BlockBox)b).lines;
      for (int i = 0; i < lines.size(); i++) {
        Object[] line = (Object[])lines.elementAt(i);
        int[] th = (int[])line[2];
        if (rv.y < th[0] || rv.y >= th[0] + th[1]) continue;
        Vector chunks = (Vector)line[1];
        // c ends as the last text chunk starting at or left of the point; a point left of all of
        // them takes the first.
        BlockBox.Chunk c = null;
        for (int k = 0; k < chunks.size(); k++) {
          BlockBox.Chunk ck = (BlockBox.Chunk)chunks.elementAt(k);
          if (ck.box instanceof TextBox && (c == null || ck.px <= rv.x)) c = ck;
        }
        if (c != null) {
          b = c.box;
          // Converted from line to box coordinates and clamped into the chunk: px 40, x 0, w 30
          // and a point at 90 give 29.
          rv.x = Math.max(c.x, Math.min(rv.x - c.px + c.x, c.x + c.w - 1));
        }
      }
    }
    if (!(b instanceof TextBox) || ((TextBox)b).getText().length == 0) return -1;
    int i = ((TextBox)b).getCharacterIndex(rv.x, true);
    // The index is clamped to the text's last character.
    return b._startingCharOffset + Math.max(0, Math.min(i, ((TextBox)b).getText().length - 1));
  }

  /**
   * The text boxes that hold the document characters [start, end), in order.
   */
  private Vector textBoxes(int start, int end) {
    Vector v = new Vector();
    // As in offsetAt, the count runs before the offsets are read.
    topBox.getCount(AccessibleText.CHARACTER, new Point());
    while (start < end) {
      CSSBox b = topBox.findChildByIndex_r(AccessibleText.CHARACTER, start, new Point());
      if (b == null) break;
      v.addElement(b);
      // The walk jumps to the end of the box found, so each box is added once; no box at start
      // ends it.
      start = b._startingCharOffset + ((TextBox)b).getText().length;
    }
    return v;
  }

  private void repaintPane() {
    if (docPane != null && docPane.getPaneComponent() != null) docPane.getPaneComponent().repaint();
  }
}
