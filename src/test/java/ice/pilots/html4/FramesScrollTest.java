/*
 * Loads pages through the test's StormBase into the viewport main and checks frames, iframes,
 * failed loads and scrolling. Frameset cells get viewports and AWT components of their own, laid
 * out with dividers between them; iframes and text areas become child components moved with the
 * scroll. A missing page leaves the shown one, and the scrollbar drives the pane's scroll position
 * and its callback. FramesetData.share is checked alone for dividing a length among rows or
 * columns, and files go to a TemporaryFolder made afresh for each test.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

// Makes java.awt.Scrollbar: run under xvfb-run -a.
public class FramesScrollTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private StormBase storm = new StormBase();

  /**
   * Writes UTF-8 into the temporary folder and returns the path that renderContent takes.
   */
  private String write(String name, String html) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
    w.write(html);
    w.close();
    return f.getPath();
  }

  private ThePilot show(String name, String body) throws Exception {
    storm.renderContent(write(name, "<html><body>" + body + "</body></html>"), "text/html", "main");
    return storm.getViewport("main").getPilot();
  }

  private static String text(Document d) {
    return d.getElementsByTagName("p").item(0).getTextContent();
  }

  @Test
  public void framesetAndIframe() throws Exception {
    write("a.html", "<html><body><p>A</p></body></html>");
    write("b.html", "<html><body><p style=\"height: 900px\">B</p></body></html>");
    String top = write("top.html", "<html><frameset cols=\"100,*\"><frame name=\"left\" src=\"a.html\"/>"
        + "<frame name=\"right\" src=\"b.html\"/></frameset></html>");
    storm.renderContent(top, "text/html", "main");
    ThePilot main = storm.getViewport("main").getPilot();
    main.getComponent().setSize(400, 300);
    ThePilot left = storm.getViewport("left").getPilot(), right = storm.getViewport("right").getPilot();
    int d = FramesetData.DIVIDER;
    // With cols 100,* in a width of 400, the left frame gets 100 and the right one starts after
    // one divider and takes the remaining 300 - d.
    assertEquals(new Rectangle(0, 0, 100, 300), left.getComponent().getBounds());
    assertEquals(new Rectangle(100 + d, 0, 300 - d, 300), right.getComponent().getBounds());
    assertSame(main.getComponent(), right.getComponent().getParent());
    assertEquals("A", text(left.getDocument()));
    assertEquals("B", text(right.getDocument()));
    Component[] cs = ((Container)main.getComponent()).getComponents();
    assertEquals(3, cs.length);
    // The third child is the divider, filling the gap between the two frames.
    assertEquals(new Rectangle(100, 0, d, 300), cs[2].getBounds());
    // the frameset loaded into a frame shows inside it, in viewports of its own
    storm.renderContent(top, "text/html", "right");
    assertSame(main.getComponent(), left.getComponent().getParent());
    assertSame(right.getComponent(), storm.getViewport("right.right").getPilot().getComponent().getParent());
    assertFalse(((Container)right.getComponent()).getComponent(0).isVisible());

    main = show("i.html", "<textarea>t</textarea><iframe src=\"b.html\" width=\"120\" height=\"80\"></iframe>"
        + "<p style=\"height: 900px\">P</p>");
    DIFrameElement f = (DIFrameElement)main.getDDocument().getElementsByTagName("iframe").item(0);
    assertEquals("B", text(f.getContentDocument()));
    main.getComponent().setSize(400, 300);
    // placed on layout and on each scroll, unpainted
    ((AwtDocPane)main.getPane()).scrollTo(0, 30);
    cs = ((Container)main.getComponent()).getComponents();
    Rectangle r = new Rectangle();
    main.getLayout().findBox(f).getFirstChild().findBoundingBox(r);
    // Scrolled by 30, the iframe's component sits 30 above its box, at the 120 by 80 of its
    // attributes; the textarea at cs[0] moves the same way.
    assertEquals(new Rectangle(r.x, r.y - 30, 120, 80), cs[2].getBounds());
    main.getLayout().findBox((DNode)f.getPreviousSibling()).getFirstChild().findBoundingBox(r);
    assertEquals(r.y - 30, cs[0].getY());
  }

  @Test
  public void missingPageKeepsTheShownOne() throws Exception {
    ThePilot p = show("p.html", "<p>P</p>");
    // The file does not exist, so the page shown stays P.
    storm.renderContent(new File(tmp.getRoot(), "none.html").getPath(), "text/html", "main");
    assertEquals("P", text(p.getDocument()));
    assertTrue(p.getPane().checkDocumentId());
    // a dropped file link is taken against the page shown
    write("a.html", "<html><body><p>A</p></body></html>");
    // The relative file link resolves against the folder of the page shown.
    p.getPane().packageDropped("file:a.html");
    assertEquals("A", text(p.getDocument()));
    // Browse ends with the message or its usage line alone
    String[] runs = {"none.html", "can't load", "--pdf", "Usage"};
    // runs holds pairs of an argument for Browse and the start of its expected output; each run
    // must exit non-zero and print a single line.
    for (int i = 0; i < 4; i += 2) {
      // Runs Browse in a new JVM with this class path, its error stream merged into the output.
      Process b = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
          System.getProperty("java.class.path"), "Browse", runs[i], "out.pdf").redirectErrorStream(true).start();
      String out = new String(b.getInputStream().readAllBytes()).trim();
      assertTrue(out, b.waitFor() != 0 && out.startsWith(runs[i + 1]) && out.indexOf('\n') < 0);
    }
  }

  @Test
  public void rowsAndColsShareTheLength() {
    // 100 and 25% of 400 take 100 each, and the 200 left is split 1 to 2 between * and 2*, giving
    // 66 and 134.
    assertArrayEquals(new int[] {100, 100, 66, 134}, FramesetData.share("100, 25%, *, 2*", 400));
    // pixels and percentages alone are scaled to fill the length, up or down
    assertArrayEquals(new int[] {200, 200}, FramesetData.share("100,100", 400));
    // 300 and 50% ask for 500 of 400, so both are scaled by 4/5 to 240 and 160, leaving 0 for *.
    assertArrayEquals(new int[] {240, 160, 0}, FramesetData.share("300,50%,*", 400));
    // With no spec the single cell takes the whole length.
    assertArrayEquals(new int[] {50}, FramesetData.share(null, 50));
  }

  @Test
  public void nestedFramesetSharesItsCell() throws Exception {
    write("a.html", "<html><body><p>A</p></body></html>");
    String top = write("n.html", "<html><frameset rows=\"50,*\"><frame src=\"a.html\"/>"
        + "<frameset cols=\"*,*\"><frame name=\"x\" src=\"a.html\"/><frame name=\"y\" src=\"a.html\"/>"
        + "</frameset></frameset></html>");
    storm.renderContent(top, "text/html", "main");
    // Rows 50,* and cols *,* in the lower row; the size leaves, after a divider each way, a lower
    // row of 250 split into two cells of 200.
    storm.getViewport("main").getPilot().getComponent().setSize(404, 304);
    int d = FramesetData.DIVIDER;
    // An unnamed frame gets a viewport name from its parent and its index, here main.frame0.
    assertEquals(new Rectangle(0, 0, 404, 50), storm.getViewport("main.frame0").getPilot().getComponent().getBounds());
    assertEquals(new Rectangle(200 + d, 50 + d, 200, 250), storm.getViewport("y").getPilot().getComponent().getBounds());
  }

  @Test
  public void scrollbarMovesThePositionAndTells() throws Exception {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < 60; i++) s.append("<p>line</p>");
    ThePilot p = show("long.html", s.toString());
    p.getComponent().setSize(200, 100);
    final int[] told = new int[2];
    AwtDocPane pane = (AwtDocPane)p.getPane();
    p.setScrollPositionChangeCallback(new ScrollPositionChangeCallback() {
      public void scrollPositionChanged(int x, int y) {
        told[0] = x;
        told[1] = y;
      }
    });
    Scrollbar sb = null;
    Component[] cs = ((Container)p.getComponent()).getComponents();
    // The visible child is taken as the scrollbar, and the orientation check confirms it is the
    // vertical one.
    for (int i = 0; i < cs.length; i++) if (cs[i].isVisible()) sb = (Scrollbar)cs[i];
    assertEquals(Scrollbar.VERTICAL, sb.getOrientation());
    // A TRACK adjustment to 50 scrolls to 50, reports 0,50 to the callback and leaves
    // scroll-to-focus off.
    sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 50));
    assertEquals(50, pane.getScrollY());
    assertArrayEquals(new int[] {0, 50}, told);
    assertFalse(p.getLayout().isScrollToFocus());
    // kept inside the document
    sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 99999));
    assertEquals(pane.getDocHeight() - 100, told[1]);
    assertEquals(told[1], sb.getValue());
  }
}
