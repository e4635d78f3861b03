/*
 * Checks the PDF links and named destinations produced when HTML pages are painted to PDF. Pages
 * are painted either by running Browse's main with --pdf or by painting a laid-out pilot into a
 * PdfLinkGraphics2D. Each page is written to a fresh temp directory beside a blank 100x50 image.
 * The PDF is then read back, and annots turns its first-page annotations into strings the tests
 * compare. paint keeps the pilot and the reader in static fields, so a test reads them before it
 * paints again.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import coldfusion.document.link.PdfLinkGraphics2D;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import ice.storm.StormBase;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PdfLinksTest {

  static {
    // TextBox reads it once, as it loads: test classes run in JVMs of their own (pom.xml)
    System.setProperty("ice.pilots.html4.GraphicExtension", "ice.pilots.html4.MacromediaCSSExtension");
  }

  /** A page p.html beside a 100x50 image m.png. */
  static String page(String body) throws Exception {
    // Each call gets its own directory, which keeps that page's relative m.png and its output
    // apart from other tests.
    File dir = Files.createTempDirectory("pdf").toFile();
    ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "m.png"));
    File f = new File(dir, "p.html");
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    out.close();
    return f.getPath();
  }

  static ThePilot pilot;
  static PdfReader pdf;

  /** The page laid out at 600 x 800, at the zoom, painted into the stand-in, read back in pdf. */
  static PdfLinkGraphics2D paint(String body, int zoom) throws Exception {
    StormBase storm = new StormBase();
    storm.renderContent(page(body), "text/html", "main");
    pilot = storm.getViewport("main").getPilot();
    // The page is laid out for a 600 by 800 printed page, and the zoom is then set on that layout
    // before painting.
    pilot.layoutForPrinting(600, 800);
    pilot.getLayout().zoom = zoom;
    Document doc = new Document(new com.lowagie.text.Rectangle(600, 800));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PdfWriter w = PdfWriter.getInstance(doc, bytes);
    doc.open();
    // The graphics match the PDF page size, so their coordinates map onto the page.
    PdfLinkGraphics2D g = new PdfLinkGraphics2D(w.getDirectContent(), 600, 800);
    pilot.getComponent().paint(g);
    g.dispose();
    // Closing the document completes the bytes that the reader parses next.
    doc.close();
    pdf = new PdfReader(bytes.toByteArray());
    return g;
  }

  /**
   * The link annotations of r's first page, in order: "uri" and its Rect, or "goto" and the
   * destination it goes to.
   */
  static Vector annots(PdfReader r) {
    // Only each annotation's action dictionary is read: a URI action keeps its target and Rect,
    // and any other action is shown by its resolved destination.
    PdfArray annots = r.getPageN(1).getAsArray(PdfName.ANNOTS);
    Vector v = new Vector();
    for (int i = 0; i < annots.size(); i++) {
      PdfDictionary a = annots.getAsDict(i).getAsDict(PdfName.A);
      if (PdfName.URI.equals(a.get(PdfName.S))) {
        v.add(a.getAsString(PdfName.URI) + " " + annots.getAsDict(i).getAsArray(PdfName.RECT));
      } else {
        v.add("goto " + PdfReader.getPdfObject(a.get(PdfName.D)));
      }
    }
    return v;
  }

  @Test
  public void browsePdfWritesThePageLinksAndDestinations() throws Exception {
    String page = page("<h1 id=\"sec\">Title</h1><p><a href=\"http://example.com/x\">out</a> "
        + "<a href=\"#end\">end</a> <img src=\"m.png\" usemap=\"#m\"/></p>"
        + "<map name=\"m\"><area shape=\"rect\" coords=\"0,0,10,10\" href=\"other.html\"/></map>"
        + "<div style=\"height: 900px\">tall</div><p><a name=\"end\"></a>End</p>");
    File out = new File(new File(page).getParentFile(), "out.pdf");
    Class.forName("Browse").getMethod("main", String[].class)
        .invoke(null, new Object[] {new String[] {"--pdf", out.getPath(), page}});
    PdfReader r = new PdfReader(out.getPath());
    // The 900-pixel div pushes the end anchor onto a second page.
    assertEquals(2, r.getNumberOfPages());
    HashMap dests = r.getNamedDestinationFromStrings();
    // The first element of a named destination is its page reference, so the comparison places
    // each anchor on its page.
    assertEquals(r.getPageOrigRef(1).toString(), ((PdfArray)dests.get("sec")).getPdfObject(0).toString());
    PdfArray end = (PdfArray)dests.get("end");
    assertEquals(r.getPageOrigRef(2).toString(), end.getPdfObject(0).toString());
    Vector v = annots(r);
    assertEquals(3, v.size());
    assertTrue(((String)v.elementAt(0)).startsWith("http://example.com/x "));
    assertEquals("goto " + end, v.elementAt(1));
    // The area's relative href resolves against the page's directory, which is also the directory
    // of out.
    assertTrue(((String)v.elementAt(2)).startsWith(new File(out.getParentFile(), "other.html").toURI().toURL() + " "));
    // Page two carries no link, so it has no Annots array.
    assertNull(r.getPageN(2).getAsArray(PdfName.ANNOTS));
  }

  @Test
  public void anImageIdIsAtTheImageAMissingMappedImageLeavesTheOtherLinks() throws Exception {
    String page = page("<p><img src=\"none.png\" usemap=\"#m\"/> <a href=\"http://e.com/x\">out</a></p>"
        + "<map name=\"m\"><area coords=\"0,0,10,10\" href=\"o.html\"/></map><div style=\"height: 900px\"/>"
        + "<p id=\"t\">text</p><p id=\"mixed\"><img src=\"m.png\"/> c</p>");
    String out = page + ".pdf";
    Class.forName("Browse").getMethod("main", String[].class)
        .invoke(null, new Object[] {new String[] {"--pdf", out, page}});
    PdfReader r = new PdfReader(out);
    Vector v = annots(r);
    // none.png was never written, so the mapped image fails to load and its area link is dropped,
    // leaving only the external link.
    assertEquals(1, v.size());
    assertTrue(((String)v.elementAt(0)).startsWith("http://e.com/x "));
    HashMap dests = r.getNamedDestinationFromStrings();
    PdfArray t = (PdfArray)dests.get("t"), mixed = (PdfArray)dests.get("mixed");
    assertEquals(r.getPageOrigRef(2).toString(), mixed.getPdfObject(0).toString());
    // the image's place: the text's left, below the text, on the page
    assertEquals(t.getAsNumber(2).floatValue(), mixed.getAsNumber(2).floatValue(), 0);
    float top = mixed.getAsNumber(3).floatValue();
    // PDF y grows upwards, so a smaller top value lies further down the page.
    assertTrue(top > 0 && top < t.getAsNumber(3).floatValue());
  }

  @Test
  public void sameDocumentTargetsGoToTheirNameOthersAreExternal() throws Exception {
    paint("<p><a name=\"a\"></a><a href=\"#a\">1</a> <a href=\"p.html#a\">2</a> "
        + "<a href=\"other.html#a\">3</a> <a href=\"http://example.com/#a\">4</a> "
        + "<a href=\"bad:x#a\">5</a> <a href=\"http://example.com/\">6</a></p>", 256);
    Vector v = annots(pdf);
    String a = "goto " + pdf.getNamedDestinationFromStrings().get("a");
    // Both "#a" and "p.html#a" name the page itself, so both become goto actions to the named
    // destination a.
    assertEquals(a, v.elementAt(0));
    assertEquals(a, v.elementAt(1));
    // Links to other documents stay external URIs: other.html#a is resolved to a file: URL, while
    // http and the unknown bad: scheme pass through with their fragment.
    assertTrue(((String)v.elementAt(2)).matches("file:.*/other.html#a .*"));
    assertTrue(((String)v.elementAt(3)).startsWith("http://example.com/#a "));
    assertTrue(((String)v.elementAt(4)).startsWith("bad:x#a "));
    assertTrue(((String)v.elementAt(5)).startsWith("http://example.com/ "));
  }

  @Test
  public void mapAreasScaleByWidthHeightAndZoomABadTokenCountsZero() throws Exception {
    String body = "<p><img id=\"i\" src=\"m.png\" usemap=\"#m\" width=\"200\" height=\"50px\" alt=\"pic\"/></p>"
        + "<map name=\"m\"><area coords=\"10,10,30,20\" href=\"r\" alt=\"r\"/>"
        + "<area shape=\"poly\" coords=\"5,5,30,10,20,20,7\" href=\"p\"/>"
        + "<area shape=\"rect\" coords=\"x,10,30,20\" href=\"bad\"/>"
        + "<area shape=\"circle\" coords=\"50,25,y\" href=\"last\"/></map>";
    PdfLinkGraphics2D g = paint(body, 512);
    Rectangle img = new Rectangle();
    pilot.getLayout().findBox((DNode)pilot.getDocument().getElementById("i")).getFirstChild()
        .findBoundingBox(img);
    // 100x50 shown 200x50: x twice, y once, all twice at the zoom
    int x = img.x, y = 800 - img.y;
    // A Rect is [left, bottom, right, top] in PDF units, with y flipped against the 800-high page.
    String v = annots(pdf).toString();
    // For the rect 10,10,30,20, x is scaled by 2 for width and by 2 for zoom, so 10 gives 40 and
    // 30 gives 120. y is scaled by 1 and by 2, so 10 gives 20 and 20 gives 40.
    assertTrue(v.contains("/r [" + (x + 40) + ", " + (y - 40) + ", " + (x + 120) + ", " + (y - 20) + "]"));
    // The polygon points (5,5), (30,10) and (20,20) span x 5..30 and y 5..20, which gives [x+20,
    // y−40, x+120, y−10]. The unpaired trailing 7 does not change the result.
    assertTrue(v.contains("/p [" + (x + 20) + ", " + (y - 40) + ", " + (x + 120) + ", " + (y - 10) + "]"));
    // The bad token x counts as 0, so the left edge is x itself.
    assertTrue(v.contains("/bad [" + x + ", " + (y - 40) + ", " + (x + 120) + ", " + (y - 20) + "]"));
    // The circle's radius y counts as 0, which leaves a single point at 50·4 = 200 and 25·2 = 50.
    assertTrue(v.contains("/last [" + (x + 200) + ", " + (y - 50) + ", " + (x + 200) + ", " + (y - 50) + "]"));
    // The image's alt comes first and the first area's alt r is last, so the areas without alt add
    // no entry after it.
    assertEquals("pic", ((Object[])g.getAltTexts().elementAt(0))[1]);
    assertEquals("r", ((Object[])g.getAltTexts().lastElement())[1]);
  }
}
