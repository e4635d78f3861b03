/*
 * Checks mouse selection, highlighting, drag payloads, drops and the accessible text of a laid-out
 * page. Points are computed from the first chunk of an element's first line, so that events and
 * pixel counts land on chosen characters. The tests then read the result back from CSSLayout, the
 * clipboard, the painted image or AccessibleText.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;


import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.accessibility.AccessibleText;

import org.junit.Test;

public class SelectionAccessTest {

  static ThePilot load(String body) throws Exception {
    return RenderTest.load(body, 600, 400);
  }

  /** The pane point in the middle of character k of the first line of element id. */
  static Point at(ThePilot p, String id, int k) {
    BlockBox b = (BlockBox)p.getLayout().findBox((DNode)p.getDocument().getElementById(id));
    BlockBox.Chunk c = (BlockBox.Chunk)((java.util.Vector)((Object[])b.lines.elementAt(0))[1]).elementAt(0);
    Point o = new Point();
    b.findAbsolutePosition(o);
    FontMetrics fm = b.css.getFontMetrics();
    String s = new String(((TextBox)c.box).getText());
    // The point's y is half an ascent below the chunk's top. The method assumes that the first
    // chunk starts at character 0 of the text.
    return new Point(o.x + c.px + fm.stringWidth(s.substring(0, k)) + fm.charWidth(s.charAt(k)) / 2,
                     o.y + c.py + fm.getAscent() / 2);
  }

  static void mouse(Component c, int id, Point pt) {
    c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON1_MASK, pt.x, pt.y, 1, false));
  }

  static int count(ThePilot p, int rgb, Point from, Point to) {
    BufferedImage img = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
    p.getComponent().paint(img.getGraphics());
    int n = 0;
    for (int x = from.x; x < to.x; x++) {
      // Counts only along the row of from, starting at from.x and stopping before to.x.
      if ((img.getRGB(x, from.y) & 0xffffff) == rgb) n++;
    }
    return n;
  }

  @Test
  public void dragSelectsAcrossParagraphsAndHighlightPaints() throws Exception {
    ThePilot p = load("<p id=\"a\">Alpha beta</p><p id=\"b\">Gamma delta</p>");
    Component c = p.getComponent();
    mouse(c, MouseEvent.MOUSE_PRESSED, at(p, "a", 6));
    mouse(c, MouseEvent.MOUSE_DRAGGED, at(p, "b", 4));
    mouse(c, MouseEvent.MOUSE_RELEASED, at(p, "b", 4));
    CSSLayout l = p.getLayout();
    // Pressing on the b of beta and releasing on the last a of Gamma selects both characters under
    // the pointer. The two paragraphs join with no separator between them.
    assertEquals("betaGamma", l.getSelectedText());
    // Releasing the mouse also copies the selection to the system clipboard.
    assertEquals("betaGamma", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    // Selected glyphs paint in 0x3366cc, and the unselected Alpha shows none of it.
    assertTrue(count(p, 0x3366cc, at(p, "a", 7), at(p, "a", 9)) > 0);
    assertEquals(0, count(p, 0x3366cc, at(p, "a", 0), at(p, "a", 4)));

    // Offsets count across the page's text: Alpha beta takes 0..9, so 16..21 covers delta in the
    // second paragraph.
    p.getPane().docHighlightRange(16, 21);
    assertTrue(count(p, 0xffff00, at(p, "b", 7), at(p, "b", 9)) > 0);
    assertEquals(0, count(p, 0xffff00, at(p, "b", 0), at(p, "b", 4)));
    p.getPane().docClearHighlights();
    assertEquals(0, count(p, 0xffff00, at(p, "b", 7), at(p, "b", 9)));
  }

  @Test
  public void accessibleTextWordsAndSentences() throws Exception {
    ThePilot p = load("<p id=\"a\">One two. Three four.</p><p id=\"b\">Five six.</p>"
      + "<table><tr><td>Seven eight. Nine.</td></tr></table>");
    AccessibleText t = p.getComponent().getAccessibleContext().getAccessibleText();
    // The three texts of 20, 9 and 18 characters are joined without separators.
    assertEquals(20 + 9 + 18, t.getCharCount());
    assertEquals("w", t.getAtIndex(AccessibleText.CHARACTER, 5));
    // Index 5 is the w of two. The word includes its period and trailing space, and the sentence
    // includes its trailing space.
    assertEquals("two. ", t.getAtIndex(AccessibleText.WORD, 5));
    assertEquals("One two. ", t.getAtIndex(AccessibleText.SENTENCE, 5));
    assertEquals("Three four.", t.getAfterIndex(AccessibleText.SENTENCE, 5));
    // Index 16 lies in "four.", so the next word is the first word of the second paragraph.
    assertEquals("Five ", t.getAfterIndex(AccessibleText.WORD, 16));
    assertEquals("Three four.", t.getBeforeIndex(AccessibleText.SENTENCE, 22));
    // The point over character 5 of "Five six." maps to 20 + 5.
    assertEquals(25, t.getIndexAtPoint(at(p, "b", 5)));
    // Index 43 is 20 + 9 + 14, which falls inside "Nine." in the table cell.
    assertEquals("Nine.", t.getAtIndex(AccessibleText.WORD, 43));
    assertEquals("Seven eight. ", t.getBeforeIndex(AccessibleText.SENTENCE, 43));
    TextBox b = (TextBox)p.getLayout().findBox((DNode)p.getDocument().getElementById("b").getFirstChild());
    // A word index one past the box's last word yields null.
    assertNull(b.getText(AccessibleText.WORD, b.getCount(AccessibleText.WORD, new Point()), new AccessPosition()));
  }

  @Test
  public void selectionInOneNodeLinkPayloadAndFragmentDrop() throws Exception {
    ThePilot p = load("<p id=\"a\">Plain text <a href=\"next.html\">link</a></p>");
    DocPaneXml pane = p.getPane();
    CSSLayout l = p.getLayout();
    Point a3 = at(p, "a", 3), a1 = at(p, "a", 1);
    // Dragging backwards from character 3 to character 1 still gives start 1 and end 4, with both
    // characters under the points included.
    pane.docSetSelection(a3.x, a3.y, a1.x, a1.y);
    DTextNode plain = (DTextNode)p.getDocument().getElementById("a").getFirstChild();
    assertSame(plain, l.getStartContainer());
    assertSame(plain, l.getEndContainer());
    assertEquals(1, l.getSelectionStart());
    assertEquals(4, l.getSelectionEnd());
    assertEquals("lai", l.getSelectedText());
    assertFalse(l.isInSelection((DTextNode)plain.getNextSibling().getFirstChild()));

    // Ten pixels right of the t at index 9 lands on the link text.
    Point link = new Point(at(p, "a", 9).x + 10, a1.y);
    assertTrue(pane.isGestureListeningEnabled(link.x, link.y));
    // Over a link the payload is its resolved file: URL. Over the selection the payload is the
    // selected text, and plain unselected text enables no gesture.
    assertEquals(new File("next.html").getName(), new File(pane.getDragPayload()).getName());
    assertTrue(pane.getDragPayload().startsWith("file:"));
    assertTrue(pane.isGestureListeningEnabled(a1.x, a1.y));
    assertEquals("lai", pane.getDragPayload());
    Point a7 = at(p, "a", 7);
    assertFalse(pane.isGestureListeningEnabled(a7.x, a7.y));
    pane.setDropClient(pane);
    assertNotNull(p.getComponent().getDropTarget());
    // With a drop client set, a press inside the selection keeps it, and a press outside clears
    // it.
    mouse(p.getComponent(), MouseEvent.MOUSE_PRESSED, a1);
    assertEquals("lai", l.getSelectedText());
    mouse(p.getComponent(), MouseEvent.MOUSE_PRESSED, a7);
    assertNull(l.getSelectedText());

    DDocument old = p.getDDocument();
    // Dropping plain text leaves the current document in place.
    pane.packageDropped("some text");
    assertSame(old, p.getDDocument());
    // a fragment of the page shown is scrolled to, not loaded again
    pane.packageDropped("#frag");
    assertSame(old, p.getDDocument());
    assertTrue(pane.checkDocumentId());
  }
}
