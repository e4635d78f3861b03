/*
 * Renders small HTML pages through StormBase into a ThePilot of a given pane size. The tests then
 * check layout boxes, line breaks, chunk positions and painted pixels. Resizing the component lays
 * the page out again, and the tests rely on this to recount lines after setSize. Helpers write the
 * page to a temp file, find an element's BlockBox by id and read one line's chunks. LineBox is
 * also driven directly to check the vertical placement of inline boxes.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormBase;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;

public class RenderTest {

  static File page(String body) throws Exception {
    File f = File.createTempFile("page", ".html");
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write(("<html>\n<head><title>t</title></head>\n<body>" + body + "</body>\n</html>\n").getBytes("UTF-8"));
    out.close();
    return f;
  }

  static ThePilot load(String body, int w, int h) throws Exception {
    StormBase storm = new StormBase();
    storm.renderContent(page(body).getPath(), "text/html", "main");
    ThePilot p = storm.getViewport("main").getPilot();
    p.getComponent().setSize(w, h);
    return p;
  }

  static BlockBox block(ThePilot p, String id) {
    // The element must have a BlockBox, as the paragraphs and divs here do; any other box makes
    // the cast throw.
    return (BlockBox)p.getLayout().findBox((DNode)p.getDocument().getElementById(id));
  }

  static Vector chunks(BlockBox b, int line) {
    // Each entry of lines is an Object[] whose slot 1 holds that line's chunks; slot 2 holds an
    // int[] whose element 1 the paint test reads as the line height.
    return (Vector)((Object[])b.lines.elementAt(line))[1];
  }

  @Test
  public void paragraphBreaksAtThePaneWidthAndPaints() throws Exception {
    ThePilot p = load("<p id=\"p\">alpha beta gamma delta</p>", 800, 200);
    BlockBox para = block(p, "p");
    assertEquals(1, para.lines.size());
    FontMetrics fm = para.css.getFontMetrics();
    // This is one pixel short of fitting "alpha beta gamma" plus the 16 pixels the test allows
    // outside the text, so gamma wraps and the lines become "alpha beta " and "gamma delta".
    int narrow = 16 + fm.stringWidth("alpha beta gamma") - 1;
    p.getComponent().setSize(narrow, 200);
    assertEquals(2, para.lines.size());
    BlockBox.Chunk first = (BlockBox.Chunk)chunks(para, 0).elementAt(0);
    assertEquals(fm.stringWidth("alpha beta "), first.w);
    BlockBox.Chunk second = (BlockBox.Chunk)chunks(para, 1).elementAt(0);
    // x is the chunk's offset along the paragraph's text, so line two starts where line one's
    // width ended.
    assertEquals(first.w, second.x);
    assertEquals(fm.stringWidth("gamma delta"), second.w);

    BufferedImage img = new BufferedImage(narrow, 200, BufferedImage.TYPE_INT_RGB);
    p.getComponent().paint(img.getGraphics());
    // Box offsets are relative to the parent box, so the pane position adds up the offsets of the
    // paragraph, its parent and the top box.
    int top = para.oy + para.parentBox.oy + p.getLayout().topBox.oy;
    int left = para.ox + para.parentBox.ox + p.getLayout().topBox.ox;
    int lineH = ((int[])((Object[])para.lines.elementAt(0))[2])[1];
    assertTrue(dark(img, left, top, first.w, lineH));
    assertTrue(dark(img, left, top + lineH, second.w, lineH));
    // To the right of the second line's text, and below both lines, the pane must stay light.
    assertFalse(dark(img, left + second.w + 2, top + lineH, narrow - left - second.w - 2, lineH));
    assertFalse(dark(img, 0, top + 2 * lineH + 1, narrow, 200 - top - 2 * lineH - 1));
  }

  private static boolean dark(BufferedImage img, int x, int y, int w, int h) {
    for (int i = x; i < x + w && i < img.getWidth(); i++) {
      for (int j = y; j < y + h && j < img.getHeight(); j++) {
        // Only the blue channel is tested, and under 128 counts as dark. The loops stop at the
        // image edges, so a region may extend past them.
        if ((img.getRGB(i, j) & 0xff) < 128) return true;
      }
    }
    return false;
  }

  @Test
  public void preNowrapAndEmptyText() throws Exception {
    ThePilot p = load("<pre id=\"pre\">one two\nthree</pre>"
      + "<p id=\"nw\" style=\"white-space: nowrap\">alpha beta gamma delta</p>"
      + "<p id=\"x\">x</p><p id=\"e\"><span style=\"font-size: 40px\"> </span>x</p>"
      + "<p id=\"s\" style=\"white-space: nowrap\">E = mc<span style=\"vertical-align: super\">2</span></p>", 60, 400);
    // At 60 pixels the pre breaks only at its newline, and nowrap keeps all four words on one
    // line.
    assertEquals(2, block(p, "pre").lines.size());
    assertEquals(1, block(p, "nw").lines.size());
    // A whitespace-only span in a 40px font must not add height, so e is as high as the plain x
    // paragraph.
    assertEquals(block(p, "x").height, block(p, "e").height);
    Vector c = chunks(block(p, "s"), 0);
    // The superscript chunk sits higher, with a smaller py, than the base text.
    assertTrue(((BlockBox.Chunk)c.elementAt(1)).py < ((BlockBox.Chunk)c.elementAt(0)).py);

    ThePilot f = load("<div id=\"f\" style=\"position: fixed; background: red\">F</div>"
      + "<pre>a\nb\nc\nd\ne\nf\ng\nh</pre>", 200, 60);
    assertTrue(f.getPane().docContainsFixedBoxes());
    ((AwtDocPane)f.getPane()).scrollTo(0, 5);
    BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
    f.getComponent().paint(img.getGraphics());
    CSSBox box = block(f, "f");
    java.awt.Point at = new java.awt.Point();
    box.findAbsolutePosition(at);
    // After a 5-pixel scroll the fixed box still paints at its absolute position, and 4 pixels
    // above it the pane is white.
    assertEquals(0xff0000, img.getRGB(at.x + 1, at.y + 1) & 0xffffff);
    assertEquals(0xffffff, img.getRGB(at.x + 1, at.y - 4) & 0xffffff);
  }

  @Test
  public void linesBreakAtSpacesAndInlineEdgesTakeRoom() throws Exception {
    ThePilot p = load("<p id=\"s\">a<span style=\"border: 2px solid blue; padding: 0 6px\">b</span>c</p>"
      + "<p id=\"w\">alpha beta<b>gamma</b>delta</p>", 800, 200);
    Vector c = chunks(block(p, "s"), 0);
    FontMetrics fm = block(p, "s").css.getFontMetrics();
    int a = ((BlockBox.Chunk)c.elementAt(0)).px, b = ((BlockBox.Chunk)c.elementAt(1)).px;
    assertEquals(a + fm.stringWidth("a") + 8, b);
    assertEquals(b + fm.stringWidth("b") + 8, ((BlockBox.Chunk)c.elementAt(2)).px);
    p.getComponent().setSize(16 + fm.stringWidth("alpha betagamma"), 200);
    BlockBox w = block(p, "w");
    assertEquals(2, w.lines.size());
    assertEquals(3, chunks(w, 1).size());
    assertEquals(fm.stringWidth("alpha "), ((BlockBox.Chunk)chunks(w, 1).elementAt(0)).x);
  }

  @Test
  public void backgroundsAndWidePages() throws Exception {
    File tile = File.createTempFile("tile", ".png");
    tile.deleteOnExit();
    BufferedImage t = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics tg = t.getGraphics();
    tg.setColor(java.awt.Color.red);
    tg.fillRect(0, 0, 4, 4);
    javax.imageio.ImageIO.write(t, "png", tile);
    ThePilot p = load("<style>body { background: #00ff00 }</style>"
      + "<div id=\"t\" style=\"background: url(" + tile.toURI() + ") repeat-x; height: 20px\"></div>"
      + "<div id=\"m\" style=\"background-image: url(missing.png); height: 20px\"></div>"
      + "<xml id=\"x\"><a>data</a></xml><div style=\"width: 1500px\">x</div>", 800, 200);
    // The xml element gets no layout box.
    assertNull(p.getLayout().findBox((DNode)p.getDocument().getElementById("x")));
    BufferedImage img = new BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB);
    p.getComponent().paint(img.getGraphics());
    java.awt.Point at = new java.awt.Point();
    block(p, "t").findAbsolutePosition(at);
    // The 4-pixel red tile repeats along x only, so row 1 of the div is red at x+300 while row 6
    // shows the body's green. The div whose image is missing also shows green.
    assertEquals(0xff0000, img.getRGB(at.x + 300, at.y + 1) & 0xffffff);
    assertEquals(0x00ff00, img.getRGB(at.x + 300, at.y + 6) & 0xffffff);
    assertEquals(0x00ff00, img.getRGB(at.x + 300, at.y + 26) & 0xffffff);
    assertEquals(0x00ff00, img.getRGB(2, 2) & 0xffffff);
    // The 1500-pixel div widens the document to 1508, wider than the 800-pixel pane, so a
    // horizontal scroll to 600 holds.
    assertEquals(1508, p.getPane().getDocWidth());
    ((AwtDocPane)p.getPane()).scrollTo(600, 0);
    assertEquals(600, p.getPane().getScrollX());
  }

  @Test
  public void viewportBreaksSplitOnlyWhatDoesNotFit() throws Exception {
    ThePilot p = load("<p id=\"a\">aaaaaaa</p><p id=\"b\">a aaa</p>", 800, 200);
    // With room for 3 a's, aaaaaaa splits at 3 and at 6. With room for 4, "a aaa" breaks once at
    // 2, after the space, because aaa fits on its own.
    int[][] want = {{3, 6}, {2}};
    for (int k = 0; k < 2; k++) {
      DTextNode t = (DTextNode)p.getDocument().getElementById(k == 0 ? "a" : "b").getFirstChild();
      TextBox tb = (TextBox)p.getLayout().findBox(t);
      // The width is a whole number of a-widths: 3 for the first paragraph and 4 for the second.
      tb.updateTopBoxBreakPoints((3 + k) * tb.css.getFontMetrics().charWidth('a'));
      assertArrayEquals(want[k], t.breakOffset);
    }
  }

  private static long params(int ascent, int descent, int lineHeight) {
    // wrapDescentAscent takes descent first; this helper swaps the order so the calls below list
    // ascent first.
    return CSSBox.wrapDescentAscent(descent, ascent, lineHeight);
  }

  @Test
  public void lineBoxPlacesEachVerticalAlign() {
    LineBox lb = new LineBox();
    lb._inheritedContentHeight = 20;
    // The last argument is a placement code, and the asserts below show what each does. 140 sits
    // on the baseline, 142 is 5 pixels up and 141 is 5 down. 16 puts the 40-high box at 0. 17 puts
    // the 10-high box at 40 − 10 = 30. A zero parameter word gives 0.
    lb.treatInlineBox(params(16, 4, 20), 0, 140);
    lb.treatInlineBox(params(16, 4, 20), 1, 142);
    lb.treatInlineBox(params(16, 4, 20), 2, 141);
    lb.treatInlineBox(params(30, 10, 40), 3, 16);
    lb.treatInlineBox(params(8, 2, 10), 4, 17);
    lb.treatInlineBox(0L, 5, 140);
    lb.doneLine();
    int base = lb.getYDeflectionOfChunk(0);
    assertEquals(base - 5, lb.getYDeflectionOfChunk(1));
    assertEquals(base + 5, lb.getYDeflectionOfChunk(2));
    assertEquals(0, lb.getYDeflectionOfChunk(3));
    int height = CSSBox.unwrapLineHeight(lb.getLineParameters());
    // The 40-high box sets the line height, not the inherited 20.
    assertEquals(40, height);
    assertEquals(height - 10, lb.getYDeflectionOfChunk(4));
    assertEquals(0, lb.getYDeflectionOfChunk(5));
    // The normalized baseline is the baseline chunk's deflection plus its ascent of 16.
    assertEquals(16 + base, lb.getNormalizedBaseline());

    LineBox mid = new LineBox();
    mid._inheritedContentHeight = 30;
    mid.treatInlineBox(params(16, 4, 20), 0, 140);
    mid.treatInlineBox(params(6, 4, 10), 1, 144);
    mid.treatInlineBox(params(16, 4, 20), 2, 143);
    mid.doneLine();
    int b = mid.getNormalizedBaseline();
    // With an inherited content height of 30, code 144 on a 10-high box gives b − 15, and code 143
    // on a 20-high box gives b − 24.
    assertEquals(b - 15, mid.getYDeflectionOfChunk(1));
    assertEquals(b - 24, mid.getYDeflectionOfChunk(2));
    LineBox bot = new LineBox();
    bot.treatInlineBox(params(16, 4, 20), 0, 17);
    bot.doneLine();
    // A single box with code 17 makes a 20-high line, and the baseline stays inside it.
    assertEquals(20, CSSBox.unwrapLineHeight(bot.getLineParameters()));
    assertTrue(bot.getNormalizedBaseline() >= 0 && bot.getNormalizedBaseline() <= 20);
    try {
      // Asking for the baseline before any box is placed and before doneLine throws.
      new LineBox().getNormalizedBaseline();
      fail();
    } catch (ice.util.UnsupportedOperationException ex) {
    }
  }
}
