/*
 * Lays out HTML tables, images, image maps, lists and generated counter content, then checks the
 * resulting box geometry and text. Each test calls render, which loads its body at 600x800 with
 * cell padding 0 and border spacing 2px. This makes every expected number a sum of content widths,
 * row heights and 2px gaps. The pilot from the last render is kept in a static field so that a
 * test can paint it afterwards.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;


import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TablesListsTest
{
	static ThePilot pilot;

	static CSSLayout render(String body) throws Exception
	{
		// The fixed padding and spacing make the width and height sums below exact. This call
		// overwrites pilot, so painting must follow the render it belongs to.
		pilot = RenderTest.load("<style>td { padding: 0 } table { border-spacing: 2px }</style>" + body, 600, 800);
		return pilot.getLayout();
	}

	static CSSBox box(CSSLayout l, String id)
	{
		return l.findBox((DNode) l.doc.getElementById(id));
	}

	static int textWidth(CSSBox b, String s)
	{
		// Measures s in b's own font, which is the same measure the layout used for b's text.
		return b.css.getFontMetrics().stringWidth(s);
	}

	@Test
	public void tablesImagesLists() throws Exception
	{
		// A real 40x30 solid green PNG gives the image box an intrinsic size and a colour to
		// sample later.
		File pic = File.createTempFile("j4_", ".png");
		pic.deleteOnExit();
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics ig = img.getGraphics();
		ig.setColor(Color.green);
		ig.fillRect(0, 0, 40, 30);
		ImageIO.write(img, "png", pic);
		CSSLayout l = render("<table><tr><td id='s' rowspan='2'>a<br/>b<br/>c<br/>d</td><td id='b'>b</td></tr>"
			+ "<tr><td id='c' style='background: red'>c</td></tr></table>"
			+ "<table dir='rtl'><tr><td id='r1'>one</td><td id='r2'>two</td></tr></table>"
			+ "<p><img id='i' src='" + pic.toURI() + "' usemap='#m'/><img id='x' src='no.png' alt='No image'/></p>"
			+ "<map name='m'><area id='a' shape='rect' coords='5,6,15,20'/></map>"
			+ "<ol start='3' style='list-style-type: lower-roman'><li id='l3'>x</li><li id='l4'>y</li></ol>");
		CSSBox s = box(l, "s"), b = box(l, "b"), c = box(l, "c");
		// A cell spanning two rows is as tall as both rows plus the 2px spacing between them.
		assertEquals(b.parentBox.height + 2 + c.parentBox.height, s.height);
		Rectangle rs = new Rectangle(), rc = new Rectangle();
		s.findBoundingBox(rs);
		c.findBoundingBox(rc);
		// Cell c sits in column two of row two, because s occupies column one. It starts one cell
		// width plus 2px right of s.
		assertEquals(rs.x + s.width + 2, rc.x);
		assertEquals(rs.y + rs.height, rc.y + rc.height);
		// With dir='rtl', the first cell is placed to the right of the second.
		assertTrue(box(l, "r1").ox > box(l, "r2").ox);

		ObjectBox ob = (ObjectBox) box(l, "i").getFirstChild();
		assertEquals(new Dimension(40, 30), new Dimension(ob.width, ob.height));
		Rectangle ri = new Rectangle(), ra = new Rectangle();
		ob.findBoundingBox(ri);
		ob.findBoundingBox(ra, (DAreaElement) l.doc.getElementById("a"));
		// Rect coords 5,6,15,20 give an offset of (5,6) and a size of 10x14 inside the image.
		assertEquals(new Rectangle(ri.x + 5, ri.y + 6, 10, 14), ra);
		CSSBox x = box(l, "x");
		// The missing image is replaced by its alt text, 4px wider than the bare text.
		assertEquals(textWidth(x, "No image") + 4, x.getFirstChild().width);

		// Because of start='3' and lower-roman, the markers are iii. then iv.
		assertEquals("iii.", ((BlockBox) box(l, "l3")).marker);
		assertEquals("iv.", ((BlockBox) box(l, "l4")).marker);

		BufferedImage shot = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
		Graphics g = shot.createGraphics();
		pilot.getComponent().paint(g);
		// The pixel just inside cell c shows its red background, and the pixel inside the image
		// shows the green fill.
		assertEquals(Color.red.getRGB(), shot.getRGB(rc.x + 1, rc.y + 1));
		assertEquals(Color.green.getRGB(), shot.getRGB(ri.x + 1, ri.y + 1));
	}

	@Test
	public void spanningCellSharesItsHeightOut() throws Exception
	{
		CSSLayout l = render("<table><tr><td id='s' rowspan='3'>a<br/>b<br/>c<br/>d<br/>e<br/>f</td><td>1</td></tr>"
			+ "<tr><td>2</td></tr><tr><td id='e'>3</td></tr></table>");
		CSSBox r1 = box(l, "s").parentBox, r2 = r1.next, r3 = r2.next;
		// The rowspan cell's six lines force its rows to grow, so row three ends up taller than
		// its own cell's firstLine()[1].
		assertTrue(r3.height > ((BlockBox) box(l, "e")).firstLine()[1]);
		// The extra height is spread evenly over the three rows, with 1 to 2px of rounding.
		assertTrue(Math.abs(r1.height - r2.height) <= 1 && Math.abs(r2.height - r3.height) <= 2);
		// Three rows plus two 2px gaps: r1 + r2 + r3 + 4.
		assertEquals(r1.height + r2.height + r3.height + 4, box(l, "s").height);
		assertEquals(box(l, "s").height, r3.oy + r3.height);
	}

	@Test
	public void columnWidths() throws Exception
	{
		CSSLayout l = render("<table id='t'><tr><td id='a'>one two</td><td id='b'>three</td></tr>"
			+ "<tr><td id='w' colspan='2'>a cell wider than both columns</td></tr></table>"
			+ "<table width='300'><tr><td id='f' width='50'>f</td><td id='g'>g</td></tr></table>"
			+ "<div style='width: 30px'><table><tr><td id='n'>narrow cell</td></tr></table></div>");
		CSSBox a = box(l, "a"), b = box(l, "b"), w = box(l, "w");
		// shrunk to the spanning cell's content, which both columns share
		assertEquals(textWidth(w, "a cell wider than both columns"), w.width);
		assertEquals(a.width + 2 + b.width, w.width);
		// The table adds 2px of spacing on each side of the shared columns.
		assertEquals(w.width + 4, box(l, "t").width);
		assertEquals(50, box(l, "f").width);
		// The 300px table minus the fixed 50px column, minus three 2px gaps (left, middle, right),
		// leaves 244.
		assertEquals(300 - 50 - 6, box(l, "g").width);
		// too narrow: the cell keeps its widest word
		CSSBox n = box(l, "n");
		assertTrue(n.width >= textWidth(n, "narrow") && n.width < textWidth(n, "narrow cell"));
	}

	@Test
	public void anonymousRowsAndCells() throws Exception
	{
		// The tr placed directly in the table, the text "stray" in a tr, and the td outside any tr
		// each need anonymous boxes.
		CSSLayout l = render("<table id='t'><tr id='r'><td>a</td>stray</tr><td id='c'>b</td>"
			+ "<tbody id='g'><tr><td>c</td></tr></tbody></table>");
		CSSBox t = box(l, "t"), r = box(l, "r"), c = box(l, "c");
		TableRowGroupBox anon = (TableRowGroupBox) t.getFirstChild();
		// Anonymous boxes have no element.
		assertNull(anon.element);
		assertSame(r, anon.firstRow);
		TableCellBox stray = (TableCellBox) r.getFirstChild().next;
		assertNull(stray.element);
		// The stray text becomes a second cell, at column 1.
		assertEquals(1, stray.col);
		// The lone td c gets its own anonymous row, which becomes the last row of the anonymous
		// group.
		assertSame(anon.lastRow, c.parentBox);
		assertNull(c.parentBox.element);
		assertSame(box(l, "g"), anon.next);
		// The real tbody starts 2px of spacing below the anonymous group.
		assertEquals(box(l, "g").oy, anon.oy + anon.height + 2);
	}

	@Test
	public void areaRectangles() throws Exception
	{
		CSSLayout l = render("<img id='i' src='no.png' width='100' height='80' usemap='#m'/><map name='m'>"
			+ "<area shape='circle' coords='50,40,10'/>"
			+ "<area shape='poly' coords='10,10,30,5,20,40'/></map>");
		ObjectBox ob = (ObjectBox) box(l, "i").getFirstChild();
		Rectangle ri = new Rectangle();
		ob.findBoundingBox(ri);
		org.w3c.dom.html.HTMLCollection areas = ob.getUsemap().getAreas();
		// Circle 50,40,10 is bounded by (40,30) to (60,50). The poly's points span x 10..30 and y
		// 5..40.
		Rectangle[] want = {new Rectangle(40, 30, 20, 20), new Rectangle(10, 5, 20, 35)};
		for (int i = 0; i < 2; i++) {
			Rectangle r = new Rectangle();
			ob.findBoundingBox(r, (DAreaElement) areas.item(i));
			// The expected rectangles are relative to the image, so they are moved to its page
			// position.
			want[i].translate(ri.x, ri.y);
			assertEquals(want[i], r);
		}
	}

	@Test
	public void nestedCounters() throws Exception
	{
		// Each ol resets item, so the nested list starts a new counter instance, and counters()
		// joins the levels with ".".
		CSSLayout l = render("<style>ol { counter-reset: item } li { display: block }"
			+ " li:before { content: counters(item, \".\") \" \"; counter-increment: item }</style>"
			+ "<ol><li id='a'>a<ol><li id='b'>b</li><li id='c'>c</li></ol></li><li id='d'>d</li></ol>");
		String[] ids = {"a", "b", "c", "d"}, want = {"1 ", "1.1 ", "1.2 ", "2 "};
		for (int i = 0; i < 4; i++) {
			TextBox t = (TextBox) box(l, ids[i]).getFirstChild().getFirstChild();
			assertEquals(want[i], new String(t.getText()));
			// Generated text sits in the first child of the li's first box, and its node has no
			// parent in the document.
			assertNull(t.getDomNode().getParentNode());
		}
	}

	@Test
	public void contentStringsAndCounterScope() throws Exception
	{
		CSSLayout l = render("<style>h2 { counter-increment: chapter; counter-reset: section }"
			+ " h2:before { content: \"Chapter \" counter(chapter, upper-roman) \": \" }"
			+ " h3 { counter-increment: section } h3:before { content: counter(chapter) \".\" counter(section) \" \" }"
			+ " p:before { content: \"[\" counter(section) \"]\" }</style>"
			+ "<h2>a</h2><h3>x</h3><h3>y</h3><h2 id='b'>b</h2><h3 id='z'>z</h3><p id='p'>q</p>");
		// The second h2 makes the chapter II and resets section, so z gets 2.1. The p, which does
		// not increment section, shows [1].
		String[] ids = {"b", "z", "p"}, want = {"Chapter II: ", "2.1 ", "[1]"};
		for (int i = 0; i < 3; i++) {
			assertEquals(want[i], new String(((TextBox) box(l, ids[i]).getFirstChild().getFirstChild()).getText()));
		}
	}
}
