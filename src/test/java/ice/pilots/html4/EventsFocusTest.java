/*
 * Drives key, mouse, focus and DOM event handling of a loaded page. Keys are fed straight into the
 * component's first KeyListener and clicks into its first MouseListener, while logging listeners
 * on the document record which DOM events arrive, in which order and phase. It also checks
 * image-map and fragment navigation, arrow-key focus movement with its scrolling and painting,
 * capture, target and bubble order with cancelling, mouse button bits, and events queued to the
 * AWT event thread.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;


import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class EventsFocusTest {

  static ThePilot load(String body, int w, int h) throws Exception {
    return RenderTest.load(body, w, h);
  }

  /**
   * A press is always sent; a typed event follows only for keys that have a character.
   */
  static void key(Component c, int code, char ch) {
    KeyListener k = c.getKeyListeners()[0];
    k.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
    if (ch != KeyEvent.CHAR_UNDEFINED) k.keyTyped(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, 0, ch));
  }

  static DNode el(ThePilot p, String id) {
    return (DNode)p.getDocument().getElementById(id);
  }

  static Rectangle box(ThePilot p, String id) {
    Rectangle r = new Rectangle();
    p.getLayout().findBox(el(p, id)).findBoundingBox(r);
    return r;
  }

  /** Logs type@id:keyCode; cancels the X key. */
  static EventListener logger(final StringBuffer log) {
    return new EventListener() {
      public void handleEvent(Event e) {
        Object t = e.getTarget();
        int code = e instanceof DOMUIEvent ? ((DOMUIEvent)e).getKeyCode() : 0;
        log.append(e.getType() + "@" + (t instanceof DElement ? ((DElement)t).getAttribute(50) : "doc")
          + (code > 0 ? ":" + code : "") + " ");
        if (code == KeyEvent.VK_X) e.preventDefault();
      }
    };
  }

  @Test
  public void keysAndClickReachListenersInIeEmulationAndEnterFollowsLink() throws Exception {
    File two = RenderTest.page("<p id=\"two\">two</p>");
    // The emulation is read while the page loads, so it is set only around the load and cleared in
    // finally to keep later tests on the default.
    System.setProperty("ice.browser.emulation", "ie6");
    ThePilot p;
    try {
      p = load("<p id=\"p\">para</p><a id=\"a\" href=\"" + two.toURI() + "\">link</a>", 400, 300);
    } finally {
      System.clearProperty("ice.browser.emulation");
    }
    StringBuffer log = new StringBuffer();
    String[] types = {"keydown", "keypress", "help", "click"};
    for (int i = 0; i < types.length; i++) p.getDDocument().addEventListener(types[i], logger(log), false);
    p.getView().processFocusCall(el(p, "a"));
    Component c = p.getComponent();
    // With focus on the link, F1 gives keydown 112 and then a help event.
    key(c, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED);
    // The logger cancels the X keydown, so no keypress follows it; Y gives keydown 89 and then
    // keypress 121, the code of the character y.
    key(c, KeyEvent.VK_X, 'x');
    key(c, KeyEvent.VK_Y, 'y');
    p.setKeyEventCallback(new KeyEventCallback() {
      public boolean onKeyPressed(KeyEvent e) { return e.getKeyCode() != KeyEvent.VK_Q; }
      public boolean onKeyReleased(KeyEvent e) { return true; }
      public boolean onKeyTyped(KeyEvent e) { return true; }
    });
    // The callback returns false for Q on press, and no DOM event is logged for it.
    key(c, KeyEvent.VK_Q, KeyEvent.CHAR_UNDEFINED);
    Rectangle r = box(p, "p");
    c.getMouseListeners()[0].mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 1, r.y + 1, 1, false));
    assertEquals("keydown@a:112 help@a keydown@a:88 keydown@a:89 keypress@a:121 click@p ", log.toString());
    // Enter on the focused link logs keydown 13 and follows the href, loading the page with
    // element two.
    key(c, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED);
    assertTrue(log.toString().endsWith("keydown@a:13 "));
    assertNotNull(p.getDocument().getElementById("two"));
  }

  @Test
  public void mapAreasAndFragmentLinksAreFollowed() throws Exception {
    String two = RenderTest.page("<p id=\"two\">two</p>").toURI().toString(), tall = "<p style=\"height: 400px\">x</p>";
    ThePilot p = load("<img id=\"i\" width=\"99\" height=\"50\" usemap=\"#m\"/><map name=\"m\">"
      + "<area shape=\"circle\" coords=\"20,20,20\" href=\"" + two + "\"/></map>" + tall
      + "<a name=\"n\"></a><p id=\"q\">q</p>" + tall, 200, 100);
    String url = p.getDDocument().getDocumentURI();
    Rectangle r = box(p, "i");
    // outside the circle, inside its bounds
    assertNull(p.getLayout().getHyperlinkAt(r.x + 35, r.y + 35, 0, 0));
    assertEquals(two, p.getLayout().getHyperlinkAt(r.x + 20, r.y + 20, 0, 0));
    Component c = p.getComponent();
    c.getMouseListeners()[0].mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 20, r.y + 20, 1, false));
    assertNotNull(p.getDocument().getElementById("two"));

    // A fragment scrolls the pane so the target's top is at the top of the view.
    p.getView().load(url + "#q");
    DDocument d = p.getDDocument();
    assertEquals(box(p, "q").y, p.getPane().getScrollY());
    // A named anchor keeps the same document and scrolls to the anchor's box, which the tall
    // paragraph pushes below 0.
    p.getView().load(url + "#n");
    assertSame(d, p.getDDocument());
    p.getLayout().findBox((DNode)d.getElementsByTagName("a").item(0)).findBoundingBox(r);
    assertTrue(r.y > 0);
    assertEquals(r.y, p.getPane().getScrollY());
    // An unknown fragment scrolls back to 0.
    p.getView().load(url + "#none");
    assertEquals(0, p.getPane().getScrollY());
  }

  @Test
  public void arrowKeysMoveFocusInRowsAndColumnsAndScrollToIt() throws Exception {
    String row = "<p><a id=\"%1\" href=\"x\">aaaa</a> <a id=\"%2\" href=\"x\">bbbb</a></p>";
    // Two rows of two links, a1 a2 above b1 b2.
    ThePilot p = load(row.replaceAll("%", "a") + row.replaceAll("%", "b"), 400, 400);
    Rectangle b1 = box(p, "b1");
    Component c = p.getComponent();
    // The view's height ends halfway down b1, so b1 is cut off at the bottom.
    c.setSize(400, b1.y + b1.height / 2);
    StringBuffer log = new StringBuffer();
    p.getDDocument().addEventListener("focus", logger(log), true);
    p.getDDocument().addEventListener("blur", logger(log), true);
    FocusManager fm = p.getLayout().getFocusManager();
    assertTrue(fm instanceof DirectionFocusManager);
    // Down, down, right, up and left are expected to focus a1, b1, b2, a2 and a1 in turn.
    int[] keys = {KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_LEFT};
    String[] ids = {"a1", "b1", "b2", "a2", "a1"};
    for (int i = 0; i < keys.length; i++) {
      key(c, keys[i], KeyEvent.CHAR_UNDEFINED);
      assertSame(el(p, ids[i]), fm.getFocusedNode());
      // Focusing b1 scrolls just enough to show its bottom: scrollY = b1.y + b1.height - view
      // height.
      if (i == 1) assertEquals(b1.y + b1.height - c.getHeight(), p.getPane().getScrollY());
    }
    assertTrue(log.toString().startsWith("focus@a1 blur@a1 focus@b1 blur@b1 focus@b2 "));

    Rectangle a1 = box(p, "a1");
    BufferedImage img = new BufferedImage(400, c.getHeight(), BufferedImage.TYPE_INT_RGB);
    c.paint(img.getGraphics());
    // The pixel one left of a1 at its middle, in component coordinates after scrolling; it is
    // black while a1 has focus and white after the blur.
    int x = a1.x - 1 - p.getPane().getScrollX(), y = a1.y + a1.height / 2 - p.getPane().getScrollY();
    assertEquals(0, img.getRGB(x, y) & 0xffffff);
    p.getView().processBlurCall(el(p, "a1"));
    assertNull(fm.getFocusedNode());
    c.paint(img.getGraphics());
    assertEquals(0xffffff, img.getRGB(x, y) & 0xffffff);

    // no link that way on screen: a line's scroll
    p = load("<p style=\"height: 300px\">x</p><a href=\"x\">z</a>", 200, 100);
    // The only link is below the view, so down scrolls by AwtDocPane.SCROLLBAR and focuses
    // nothing.
    key(p.getComponent(), KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
    assertEquals(AwtDocPane.SCROLLBAR, p.getPane().getScrollY());
    assertNull(p.getLayout().getFocusManager().getFocusedNode());
  }

  /**
   * Logs the name with the event phase; with stop it also stops propagation and cancels the
   * default.
   */
  static EventListener at(final StringBuffer log, final String name, final boolean stop) {
    return new EventListener() {
      public void handleEvent(Event e) {
        log.append(name + e.getEventPhase() + " ");
        if (stop) {
          e.stopPropagation();
          e.preventDefault();
        }
      }
    };
  }

  @Test
  public void captureThenTargetThenBubbleStopAndCancel() throws Exception {
    ThePilot p = load("<div id=\"d\"><span id=\"s\">x</span></div>", 200, 100);
    StringBuffer log = new StringBuffer();
    DDocument doc = p.getDDocument();
    DNode d = el(p, "d"), s = el(p, "s");
    d.addEventListener("click", at(log, "dBubble", false), false);
    doc.addEventListener("click", at(log, "docBubble", false), false);
    s.addEventListener("click", at(log, "s", false), false);
    d.addEventListener("click", at(log, "dCapture", false), true);
    doc.addEventListener("click", at(log, "docCapture", false), true);
    // The action set here is the default action, which runs after bubbling unless cancelled.
    DOMEvent e = doc.createDOMEvent(1);
    e.setAction(at(log, "default", false));
    assertTrue(s.dispatchEvent(e));
    assertTrue(e.isDefaultDone());
    // Phase 1 is capture from the document down, 2 the target, 3 bubbling back up; the default
    // runs last.
    assertTrue(log.toString().startsWith("docCapture1 dCapture1 s2 dBubble3 docBubble3 default"));

    log.setLength(0);
    // A second capture listener on d stops the event right after dCapture, so s, the bubble
    // listeners and the default never run and dispatchEvent returns false.
    d.addEventListener("click", at(log, "stop", true), true);
    e = doc.createDOMEvent(1);
    e.setAction(at(log, "default", false));
    assertFalse(s.dispatchEvent(e));
    assertTrue(e.isDefaultCancelled());
    assertFalse(e.isDefaultDone());
    assertEquals("docCapture1 dCapture1 stop1 ", log.toString());
  }

  @Test
  public void mouseButtonBits() throws Exception {
    ThePilot p = load("<p>x</p>", 200, 100);
    int b1 = InputEvent.BUTTON1_MASK, b2 = InputEvent.BUTTON2_MASK, b3 = InputEvent.BUTTON3_MASK;
    // AWT buttons 1, 3 and 2 map to DOM bits 1, 2 and 4, and combined masks add up, so buttons 1
    // and 3 together give 3.
    int[] masks = {b1, b3, b2, b1 | b3, b1 | b2, b2 | b3, b1 | b2 | b3};
    int[] bits = {1, 2, 4, 3, 5, 6, 7};
    for (int i = 0; i < masks.length; i++) {
      DOMUIEvent e = p.getPane().createDomUIEvent(6);
      p.getPane().uiEvent(e, new MouseEvent(p.getComponent(), MouseEvent.MOUSE_DRAGGED, 0, masks[i], 5, 5, 1, false), null);
      assertEquals(bits[i], e.getMouseButtons());
    }
  }

  @Test
  public void queuedEventsRunInOrderOnTheEventThreadAfterLoad() throws Exception {
    final StringBuffer log = new StringBuffer();
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
        try {
          ThePilot p = load("<p>x</p>", 200, 100);
          DDocument doc = p.getDDocument();
          EventListener l = new EventListener() {
            public void handleEvent(Event e) {
              log.append(e.getType() + EventQueue.isDispatchThread() + " ");
            }
          };
          doc.addEventListener("load", l, false);
          doc.addEventListener("click", l, false);
          doc.addEventListener("submit", l, false);
          // post only queues the event, so it is handled after this Runnable returns; the load
          // event is heard first though its listener is added after load returns.
          new DomEventItem(doc, doc.createDOMEvent(1)).post();
          new DomEventItem(doc, doc.createDOMEvent(19)).post();
        } catch (Exception ex) {
          log.append(ex);
        }
      }
    });
    // An empty Runnable waits until everything queued before it has run.
    EventQueue.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    assertEquals("loadtrue clicktrue submittrue ", log.toString());
  }
}
