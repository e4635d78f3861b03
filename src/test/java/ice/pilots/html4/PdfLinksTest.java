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
import java.awt.geom.Rectangle2D;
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
    File dir = Files.createTempDirectory("pdf").toFile();
    ImageIO.write(new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "m.png"));
    File f = new File(dir, "p.html");
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
    out.close();
    return f.getPath();
  }

  static ThePilot pilot;

  /** The page laid out at 600 x 800, at the zoom, painted into the stand-in. */
  static PdfLinkGraphics2D paint(String body, int zoom) throws Exception {
    StormBase storm = new StormBase();
    storm.renderContent(page(body), "text/html", "main");
    pilot = storm.getViewport("main").getPilot();
    pilot.layoutForPrinting(600, 800);
    pilot.getLayout().zoom = zoom;
    Document doc = new Document(new com.lowagie.text.Rectangle(600, 800));
    PdfWriter w = PdfWriter.getInstance(doc, new ByteArrayOutputStream());
    doc.open();
    PdfLinkGraphics2D g = new PdfLinkGraphics2D(w.getDirectContent(), 600, 800);
    pilot.getComponent().paint(g);
    g.dispose();
    doc.close();
    return g;
  }

  /** The first link to target (or to a URL ending in "/" + target). */
  static Object[] link(PdfLinkGraphics2D g, String target) {
    Vector v = g.getLinks();
    for (int i = 0; i < v.size(); i++) {
      String t = (String)((Object[])v.elementAt(i))[0];
      if (t.equals(target) || t.endsWith("/" + target)) return (Object[])v.elementAt(i);
    }
    fail("no link to " + target);
    return null;
  }

  static int type(PdfLinkGraphics2D g, String target) {
    return ((Integer)link(g, target)[1]).intValue();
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
    assertEquals(2, r.getNumberOfPages());
    HashMap dests = r.getNamedDestinationFromStrings();
    assertEquals(r.getPageOrigRef(1).toString(), ((PdfArray)dests.get("sec")).getPdfObject(0).toString());
    PdfArray end = (PdfArray)dests.get("end");
    assertEquals(r.getPageOrigRef(2).toString(), end.getPdfObject(0).toString());
    PdfArray annots = r.getPageN(1).getAsArray(PdfName.ANNOTS);
    Vector uris = new Vector();
    PdfArray gotoDest = null;
    for (int i = 0; i < annots.size(); i++) {
      PdfDictionary a = annots.getAsDict(i).getAsDict(PdfName.A);
      if (PdfName.URI.equals(a.get(PdfName.S))) uris.add(a.getAsString(PdfName.URI).toString());
      else gotoDest = (PdfArray)PdfReader.getPdfObject(a.get(PdfName.D));
    }
    assertEquals(2, uris.size());
    assertEquals("http://example.com/x", uris.elementAt(0));
    assertEquals(new File(out.getParentFile(), "other.html").toURI().toURL(),
                 new java.net.URL((String)uris.elementAt(1)));
    assertEquals(end.toString(), gotoDest.toString());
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
    PdfArray annots = r.getPageN(1).getAsArray(PdfName.ANNOTS);
    assertEquals(1, annots.size());
    assertEquals("http://e.com/x",
                 annots.getAsDict(0).getAsDict(PdfName.A).getAsString(PdfName.URI).toString());
    HashMap dests = r.getNamedDestinationFromStrings();
    PdfArray t = (PdfArray)dests.get("t"), mixed = (PdfArray)dests.get("mixed");
    assertEquals(r.getPageOrigRef(2).toString(), mixed.getPdfObject(0).toString());
    // the image's place: the text's left, below the text, on the page
    assertEquals(t.getAsNumber(2).floatValue(), mixed.getAsNumber(2).floatValue(), 0);
    float top = mixed.getAsNumber(3).floatValue();
    assertTrue(top > 0 && top < t.getAsNumber(3).floatValue());
  }

  @Test
  public void sameDocumentTargetsGoToTheirNameOthersAreExternal() throws Exception {
    PdfLinkGraphics2D g = paint("<p><a name=\"a\"></a><a href=\"#a\">1</a> <a href=\"p.html#a\">2</a> "
        + "<a href=\"other.html#a\">3</a> <a href=\"http://example.com/#a\">4</a> "
        + "<a href=\"bad:x#a\">5</a> <a href=\"http://example.com/\">6</a></p>", 256);
    assertEquals(1, type(g, "a"));
    assertEquals(2, type(g, "#a"));
    assertEquals(2, type(g, "p.html#a"));
    assertTrue(((String)link(g, "other.html#a")[0]).startsWith("file:"));
    assertEquals(0, type(g, "other.html#a"));
    assertEquals(0, type(g, "http://example.com/#a"));
    assertEquals(0, type(g, "bad:x#a"));
    assertEquals(0, type(g, "http://example.com/"));
  }

  @Test
  public void mapAreasScaleByWidthHeightAndZoomABadTokenCountsZero() throws Exception {
    String body = "<p><img id=\"i\" src=\"m.png\" usemap=\"#m\" width=\"200\" height=\"50\" alt=\"pic\"/></p>"
        + "<map name=\"m\"><area coords=\"10,10,30,20\" href=\"r\" alt=\"r\"/>"
        + "<area shape=\"rect\" coords=\"x,10,30,20\" href=\"bad\"/>"
        + "<area shape=\"circle\" coords=\"50,25,y\" href=\"last\"/></map>";
    for (int zoom = 256; zoom <= 512; zoom += 256) {
      PdfLinkGraphics2D g = paint(body, zoom);
      Rectangle img = new Rectangle();
      pilot.getLayout().findBox((DNode)pilot.getDocument().getElementById("i")).getFirstChild()
          .findBoundingBox(img);
      int z = zoom / 256;
      // 100x50 shown 200x50: x twice, y once
      assertEquals(new Rectangle2D.Double(img.x + 20 * z, 800 - img.y - 20 * z, 40 * z, 10 * z),
                   link(g, "r")[2]);
      assertEquals(new Rectangle2D.Double(img.x, 800 - img.y - 20 * z, 60 * z, 10 * z),
                   link(g, "bad")[2]);
      assertEquals(new Rectangle2D.Double(img.x + 100 * z, 800 - img.y - 25 * z, 0, 0), link(g, "last")[2]);
      assertEquals("pic", ((Object[])g.getAltTexts().elementAt(0))[1]);
      assertEquals("r", ((Object[])g.getAltTexts().lastElement())[1]);
    }
  }
}
