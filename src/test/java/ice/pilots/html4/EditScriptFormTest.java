/*
 * Exercises editing of text nodes, script access to node properties, text areas inside forms, and
 * XSL transforms on XML islands. Pages either go through a full StormBase load into the viewport
 * main, so boxes, AWT controls and navigation can be checked, or are only parsed by a document
 * builder when the DOM alone matters. Script access goes through getDynamicValue and
 * setDynamicValue with a DynEnv; methods come back as DynEnv.Method objects called with an Object
 * array, numbers passed as Double.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.DynEnv;
import ice.storm.StormBase;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.event.TextEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.xml.sax.InputSource;

public class EditScriptFormTest {

  static File write(File dir, String name, String body) throws Exception {
    File f = new File(dir, name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    out.close();
    return f;
  }

  static ThePilot load(String body) throws Exception {
    // createTempFile gives a unique name; deleting that file and making a directory under the name
    // gives a fresh folder for each load.
    File dir = File.createTempFile("edit", "");
    dir.delete();
    dir.mkdir();
    // done.html exists so that a form with that action lands on a real page after submit.
    write(dir, "done.html", "");
    StormBase storm = new StormBase();
    storm.renderContent(write(dir, "page.html", body).getPath(), "text/html", "main");
    ThePilot p = storm.getViewport("main").getPilot();
    p.getComponent().setSize(500, 300);
    return p;
  }

  static DDocument parse(DocumentBuilderImpl b, String s) throws Exception {
    return (DDocument)b.parse(new InputSource(new ByteArrayInputStream(s.getBytes("UTF-8"))));
  }

  /**
   * Registers a non-capturing listener on the document and collects the target of each event of
   * the type, in arrival order.
   */
  static Vector listen(Document d, String type) {
    final Vector heard = new Vector();
    ((DNode)d).addEventListener(type, new EventListener() {
      public void handleEvent(Event e) {
        heard.addElement(e.getTarget());
      }
    }, false);
    return heard;
  }

  @Test
  public void textEditIsLaidOutAndHeard() throws Exception {
    ThePilot p = load("<p id=\"p\">alpha</p>");
    DTextNode t = (DTextNode)p.getDocument().getElementById("p").getFirstChild();
    Vector heard = listen(p.getDocument(), "DOMCharacterDataModified");
    CSSBox old = p.getLayout().findBox(t);
    // Inserts at offset 5, the end of "alpha", giving "alpha beta gamma".
    t.replaceData(5, 0, " beta gamma");
    TextBox tb = (TextBox)p.getLayout().findBox(t);
    // The edit gives the text node a new box rather than changing the old one.
    assertNotSame(old, tb);
    // Break offsets are where the later words start: "beta" at 6 and "gamma" at 11.
    assertEquals("[6, 11]", t.nonModifableBreakOffset.toString());
    FontMetrics fm = tb.css.getFontMetrics();
    // Each line is an Object array whose element 1 is the Vector of chunks; a first chunk as wide
    // as the whole string shows all three words stayed in one chunk on one line.
    Vector chunks = (Vector)((Object[])((BlockBox)tb.parentBox).lines.elementAt(0))[1];
    assertEquals(fm.stringWidth("alpha beta gamma"), ((BlockBox.Chunk)chunks.elementAt(0)).w);
    assertEquals(1, heard.size());
    assertSame(t, heard.elementAt(0));
  }

  @Test
  public void scriptReadsAndWritesFields() throws Exception {
    DDocument d = parse(new DocumentBuilderHTML(), "<html><body><p id=\"p\">one</p>"
      + "<textarea id=\"t\" rows=\"4\">hi</textarea><img id=\"i\" src=\"a.png\" height=\"30\"/>"
      + "<iframe id=\"f\"/></body></html>");
    DynEnv env = new DynEnv();
    DTextNode t = (DTextNode)d.getElementById("p").getFirstChild();
    DynEnv.Method m = (DynEnv.Method)t.getDynamicValue("insertData", env);
    // The offset is passed as a Double, as script numbers are, and insertData returns DynEnv.VOID.
    assertSame(DynEnv.VOID, m.call(new Object[] {new Double(3), "!"}));
    assertEquals("one!", t.getDynamicValue("data", env));
    DNode ta = (DNode)d.getElementById("t");
    assertEquals("hi", ta.getDynamicValue("value", env));
    assertEquals(new Double(4), ta.getDynamicValue("rows", env));
    // A successful write returns 1, and the number 42 is stored as the string "42".
    assertEquals(1, ta.setDynamicValue("value", new Double(42), env));
    assertEquals("42", ((DTextAreaElement)ta).getValue());
    assertEquals("t", ta.getDynamicValue("id", env));
    DNode img = (DNode)d.getElementById("i");
    assertEquals(new Double(30), img.getDynamicValue("height", env));
    img.setDynamicValue("src", "b.png", env);
    assertEquals("b.png", ((DImageElement)img).getSrc());
    DIFrameElement f = (DIFrameElement)d.getElementById("f");
    // The iframe's document object has a location whose href, written here, becomes the iframe's
    // src.
    DIFrameElement.dochack doc = (DIFrameElement.dochack)f.getDynamicValue("document", env);
    ((DIFrameElement.dochack)doc.getLocation()).setHref("x.html");
    assertEquals("x.html", f.getDynamicValue("src", env));
  }

  @Test
  public void scriptTreeAndAttributeWritesAreLaidOut() throws Exception {
    ThePilot p = load("<p id=\"p\">x</p><img id=\"i\" src=\"a.png\"/><iframe id=\"f\"/>");
    File dir = new File(p.getDDocument().getBaseURL().toURI()).getParentFile();
    // A 30 by 20 image in the page's folder; the box height of 20 after the src change shows the
    // new image was loaded and laid out.
    ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "b.png"));
    write(dir, "c.html", "<p>C</p>");
    DynEnv env = new DynEnv();
    CSSLayout l = p.getLayout();
    DDocument d = p.getDDocument();
    DNode img = (DNode)d.getElementById("i"), para = (DNode)d.getElementById("p"), q = (DNode)d.createElement("p");
    img.setDynamicValue("src", "b.png", env);
    assertEquals(20, l.findBox(img).getFirstChild().height);
    ((DynEnv.Method)img.getDynamicValue("setAttribute", env)).call(new Object[] {"width", "50"});
    assertEquals(50, l.findBox(img).getFirstChild().width);
    ((DynEnv.Method)para.parent.getDynamicValue("appendChild", env)).call(new Object[] {q});
    // An element appended by script gets a box at once, and a removed one loses its box.
    assertNotNull(l.findBox(q));
    para.parent.removeChild(para);
    assertNull(l.findBox(para));
    // A null reference node appends para to q, so its box now sits under q's box.
    q.insertBefore(para, null);
    assertSame(q, l.findBox(para).parentBox.element);
    DIFrameElement f = (DIFrameElement)d.getElementById("f");
    f.setDynamicValue("src", "c.html", env);
    assertEquals("C", f.getContentDocument().getDocumentElement().getTextContent());
  }

  /**
   * Paints into an off-screen image; the checks after each paint expect the text control placed
   * and its text brought up to date.
   */
  static void paint(ThePilot p) {
    p.getComponent().paint(new BufferedImage(500, 300, BufferedImage.TYPE_INT_RGB).getGraphics());
  }

  @Test
  public void formSubmitsAndResetsTextAreas() throws Exception {
    ThePilot p = load("<form id=\"f\" action=\"done.html\"><textarea id=\"a\" name=\"a\">one"
      + "</textarea><textarea name=\"b\">two\nlines</textarea></form>");
    DFormElement form = (DFormElement)p.getDocument().getElementById("f");
    DTextAreaElement a = (DTextAreaElement)p.getDocument().getElementById("a");
    AwtDocPane.TextControl c = (AwtDocPane.TextControl)p.getView().getNodePainter(a);
    assertSame(p.getComponent(), c.getParent());
    paint(p);
    CSSBox box = p.getLayout().findBox(a).getFirstChild();
    Point at = new Point();
    box.findAbsolutePosition(at);
    // After a paint the control sits at the absolute position of the textarea's box and asks for
    // exactly the box's size.
    assertEquals(at, c.getLocation());
    assertEquals(c.getPreferredSize(), new Dimension(box.width, box.height));

    Vector changes = listen(p.getDocument(), "change");
    Vector selects = listen(p.getDocument(), "select");
    c.setText("typed");
    // The TextEvent is what copies the typed text into the element's value.
    c.dispatchEvent(new TextEvent(c, TextEvent.TEXT_VALUE_CHANGED));
    assertEquals("typed", a.getValue());
    c.focusLost(null);
    // Two losses of focus after one edit give a single change event.
    c.focusLost(null);
    assertEquals(1, changes.size());
    a.select();
    assertEquals("typed", c.getSelectedText());
    assertEquals(1, selects.size());

    // reset restores the initial content "one"; the control shows it after the next paint.
    form.reset();
    assertEquals("one", a.getValue());
    paint(p);
    assertEquals("one", c.getText());

    c.setText("x y");
    c.dispatchEvent(new TextEvent(c, TextEvent.TEXT_VALUE_CHANGED));
    form.submit();
    String url = p.getDDocument().getBaseURL().toString();
    // The space is sent as + and the newline as CR LF, %0D%0A.
    assertTrue(url, url.endsWith("/done.html?a=x+y&b=two%0D%0Alines"));
    // Leaving the page takes the control out of the component.
    assertNull(c.getParent());
  }

  /**
   * METHOD is replaced before parsing to pick the xsl:output method; the template turns each
   * list/item into an li of a ul.
   */
  static final String XSL = "<xsl:stylesheet version=\"1.0\" "
    + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"METHOD\"/>"
    + "<xsl:template match=\"/\"><ul><xsl:for-each select=\"list/item\"><li>"
    + "<xsl:value-of select=\".\"/></li></xsl:for-each></ul></xsl:template></xsl:stylesheet>";

  @Test
  public void islandIsTransformed() throws Exception {
    DocumentBuilderXML b = new DocumentBuilderXML();
    DDocument xml = parse(b, "<list><item>a</item><item>b &amp; c</item></list>");
    DDocument page = parse(new DocumentBuilderHTML(), "<html><body><xml id=\"x\"/></body></html>");
    DNode island = (DNode)page.getElementById("x");
    DynEnv env = new DynEnv();
    assertEquals(1, island.setDynamicValue("XMLDocument", xml, env));
    DynEnv.Method m = (DynEnv.Method)island.getDynamicValue("transformNode", env);
    // Text output joins the item texts with nothing between them, and &amp; is read as &.
    assertEquals("ab & c", m.call(new Object[] {parse(b, XSL.replaceAll("METHOD", "text"))}));

    Document out = b.newDocument();
    m = (DynEnv.Method)island.getDynamicValue("transformNodeToObject", env);
    // transformNodeToObject writes the result into the given empty document instead of returning
    // it.
    m.call(new Object[] {parse(b, XSL.replaceAll("METHOD", "xml")), out});
    assertEquals("ul", out.getDocumentElement().getNodeName());
    assertEquals("b & c", out.getElementsByTagName("li").item(1).getTextContent());
  }

  @Test
  public void editRules() throws Exception {
    DDocument d = parse(new DocumentBuilderHTML(), "<html><body><p id=\"p\">abc</p></body></html>");
    DTextNode t = (DTextNode)d.getElementById("p").getFirstChild();
    // Splitting at the end, offset 3 of "abc", is allowed and yields an empty node.
    assertEquals("", t.splitText(3).getData());
    // Splitting at 0 moves all text into the new node right after t, leaving t empty and the empty
    // node from the first split after the new one.
    DTextNode tail = (DTextNode)t.splitText(0);
    assertSame(tail, t.getNextSibling());
    // Offset 3 equal to the length appends, giving "abcd"; then a count running past the end
    // replaces up to the end, giving "ax".
    tail.replaceData(3, 0, "d");
    tail.replaceData(1, 99, "x");
    assertEquals("ax", tail.getData());
    // Each pair is offset and count for replaceData on "ax" of length 2, except that a count of 9
    // marks a splitText at the offset; negative values and offset 3 past the end must all give
    // INDEX_SIZE_ERR.
    int[][] bad = {{-1, 0}, {3, 0}, {0, -1}, {3, 9}};
    for (int i = 0; i < bad.length; i++) {
      try {
        if (bad[i][1] == 9) tail.splitText(bad[i][0]);
        else tail.replaceData(bad[i][0], bad[i][1], "");
        fail();
      } catch (DOMException ex) {
        assertEquals(DOMException.INDEX_SIZE_ERR, ex.code);
      }
    }
    // normalize merges the adjacent text nodes into the first and drops the rest: "" plus "ax"
    // plus "" leaves t as "ax" with no sibling.
    d.getElementById("p").normalize();
    assertEquals("ax", t.getData());
    assertNull(t.getNextSibling());
  }

  @Test
  public void namesAndSubmissionRules() throws Exception {
    DDocument d = parse(new DocumentBuilderHTML(), "<html><body><p id=\"p\">x</p><form>"
      + "<textarea id=\"t\" name=\"a\">1\n2\r\n3\r4</textarea><textarea id=\"u\" name=\"b\" "
      + "disabled=\"disabled\">no</textarea></form><img id=\"i\"/><iframe id=\"f\"/></body></html>");
    DynEnv env = new DynEnv();
    // Misspelled property names, one per kind of node: reading gives null and writing returns 2,
    // not the 1 of a success.
    String[][] miss = {{"p", "Data"}, {"t", "rowz"}, {"i", "heigth"}, {"f", "sxc"}};
    for (int i = 0; i < miss.length; i++) {
      DNode n = (DNode)d.getElementById(miss[i][0]);
      if (n.tagId == 64) n = n.getFirstDChild();
      assertNull(miss[i][1], n.getDynamicValue(miss[i][1], env));
      assertEquals(2, n.setDynamicValue(miss[i][1], "v", env));
    }
    FormSubmitData data = new FormSubmitData();
    ((DTextAreaElement)d.getElementById("t")).recordData(data, null);
    ((DTextAreaElement)d.getElementById("u")).recordData(data, null);
    // Each of \n, \r\n and \r is sent as %0D%0A, and the disabled textarea b adds nothing.
    assertEquals("a=1%0D%0A2%0D%0A3%0D%0A4", data.toString());
  }
}
