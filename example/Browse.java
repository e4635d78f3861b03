import coldfusion.document.link.PdfLinkGraphics2D;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import ice.pilots.html4.ThePilot;
import ice.storm.StormBase;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;

/**
 * Does the host's part: opens the page given (a file or a URL) in a window, or writes it to
 * a PDF with its links.
 * Usage: Browse page.html | Browse --pdf out.pdf page.html
 */
public class Browse {

  /**
   * Without arguments the window shows the sample page; with --pdf, args[1] is the output file and
   * args[2] the page.
   */
  public static void main(String[] args) throws Exception {
    if (args.length > 0 && args[0].equals("--pdf")) {
      if (args.length < 3) {
        System.err.println("Usage: Browse page.html | Browse --pdf out.pdf page.html");
        System.exit(2);
      }
      writePdf(args[2], args[1]);
      return;
    }
    String page = args.length > 0 ? args[0] : "example/sample.html";
    ThePilot pilot = open(page);
    Frame frame = new Frame("html4 pilot: " + page);
    frame.add(pilot.getComponent());
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.setSize(800, 600);
    frame.setVisible(true);
  }

  /**
   * The pilot that shows the page; a page that can't be shown ends the program.
   */
  static ThePilot open(String page) {
    StormBase storm = new StormBase();
    storm.renderContent(page, "text/html", "main");
    ThePilot pilot = storm.getViewport("main").getPilot();
    // Exit status 1 means no document could be built from the page.
    if (pilot.getDocument() == null) System.exit(1);
    return pilot;
  }

  /**
   * Lays the page out at an A4 page's width (a point a pixel) and paints it a page height at
   * a time into a graphics that turns the extension's links into PDF links.
   */
  static void writePdf(String page, String out) throws Exception {
    // read once, when the first text box is made
    System.setProperty("ice.pilots.html4.GraphicExtension", "ice.pilots.html4.MacromediaCSSExtension");
    ThePilot pilot = open(page);
    Component c = pilot.getComponent();
    int pw = (int)PageSize.A4.getWidth(), ph = (int)PageSize.A4.getHeight();
    // Rounds the laid-out height up to whole pages, with at least one. A height of 1700 at a page
    // height of 842 gives (1700 + 841) / 842 = 3 pages.
    int pages = Math.max(1, (pilot.layoutForPrinting(pw, ph) + ph - 1) / ph);
    Document doc = new Document(PageSize.A4, 0, 0, 0, 0);
    PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(out));
    doc.open();
    for (int k = 0; k < pages; k++) {
      // doc.open() already started the first page.
      if (k > 0) doc.newPage();
      PdfLinkGraphics2D g = new PdfLinkGraphics2D(writer.getDirectContent(), pw, ph);
      // Shifts page k's band of the document up to the top of the sheet. The clip below is in the
      // shifted space, so it is given at k * ph.
      g.translate(0, -k * ph);
      g.clipRect(0, k * ph, pw, ph);
      c.paint(g);
      g.dispose();
    }
    doc.close();
  }
}
