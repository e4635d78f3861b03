/*
 * Checks the style sheet parser end to end. Sheets are parsed by CSSStyleSheet and applied to one
 * P of a fixed page, single declarations go through CSSLookup.parseDeclaration, and inline styles
 * go through CSSLex feeding a CSSInlineBuilder. The asserted CSSAttribs fields show how
 * shorthands, units, percentages, !important and rejected declarations end up.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

public class CSSRulesTest
{
	static final StormData SD = new StormData();

	/**
	 * Name and value sit end to end in one buffer, so the name runs from 0 to prop.length() and
	 * the value starts right there: "width" plus "12px" gives name 0..5 and value 5..9.
	 */
	static CSSDecl decl(String prop, String value)
	{
		char[] buf = (prop + value).toCharArray();
		return CSSLookup.parseDeclaration(SD.fontCache, buf, 0, prop.length(), prop.length(), value.length());
	}

	@Test
	public void shorthandsAndUnits() throws Exception
	{
		// font-size first, so em is of the font's 12px; a bad margin, name or value is dropped
		CSSAttribs a = style("p { margin: 1px 1em 3px; font: italic bold 12px/1.5 Arial, serif; border: red 1px solid;"
			+ " padding: 12pt 1in 1in; width: 50% } p { margin: 5px 5px 5px 5px 5px; colour: red; color: 12px }");
		// With three margin values, left takes the second one, like right; 1em is the font's 12px.
		// The later rule with five values is invalid, so these margins stand.
		assertEquals(1, a.margin_top);
		assertEquals(12, a.margin_right);
		assertEquals(3, a.margin_bottom);
		assertEquals(12, a.margin_left);
		assertEquals(CSSLookup.ITALIC, a.font_style);
		assertEquals(700, a.font_weight);
		assertEquals("Arial, serif", a.font_family);
		// Line-height 1.5 is kept as the percentage 150, marked by bit 0x200000 of
		// percentage_flag.
		assertEquals(150, a.line_height);
		assertEquals(0x200000, a.percentage_flag & 0x200000);
		assertEquals(1, a.border_left_width);
		assertEquals(CSSLookup.SOLID, a.border_bottom_style);
		assertEquals("#ff0000", CSSUtil.colorToString(a.border_top_color));
		// 12pt is 16 pixels at 96 pixels to 72 points an inch, and 1in is 96.
		assertEquals(16, a.padding_top);
		assertEquals(96, a.padding_left);
		assertEquals(50, a.width);
		assertEquals(1, a.percentage_flag & 1);
		// color: 12px is no color and colour is no property, so both are dropped and the default
		// black remains.
		assertEquals("#000000", CSSUtil.colorToString(a.color));
	}

	@Test
	public void declToString()
	{
		assertEquals("12px", decl("width", "12px").toString());
		assertEquals("1.5em", decl("width", "1.5em").toString());
		assertEquals("#ff0000", decl("color", "#f00").toString());
		assertEquals("#ff0000", decl("color", "rgb(255, 0, 0)").toString());
		assertEquals("top", decl("vertical-align", "top").toString());
	}

	@Test
	public void quotesAndImportant()
	{
		CSSInlineBuilder b = new CSSInlineBuilder(SD);
		CSSLex lex = new CSSLex();
		lex.setLexCallback(b);
		lex.parseInlineDeclaration("font-family: 'Times New Roman'; color: red !important");
		// later declarations first
		CSSDecl d = b.getDeclarations();
		// The list starts with the newest declaration, so color comes first and font-family next,
		// its quotes removed.
		assertEquals("#ff0000", d.toString());
		assertEquals("Times New Roman", d.next.toString());
	}

	@Test
	public void sheetRulesAfterQuotesAttributesImportantAndComments() throws Exception
	{
		// an apostrophe in a double-quoted value, an attribute part joined to a class part, a
		// last !important before a newline, a // comment before an indented declaration
		CSSAttribs a = style("p { font-family: \"Bob's Font\" } p[id].x { margin-left: 2px }"
			+ " p { color: blue; // note\n  margin-right: 3px } p { color: red !important\n}");
		assertEquals("Bob's Font", a.font_family);
		// p[id].x matches because the P has an id and the class x.
		assertEquals(2, a.margin_left);
		assertEquals("#ff0000", CSSUtil.colorToString(a.color));
		// The // comment ends at the newline, so the indented margin-right after it is still read,
		// and the red color ended by a newline instead of a semicolon is taken too.
		assertEquals(3, a.margin_right);
	}

	// the style of the P of a fixed page under the sheet
	static CSSAttribs style(String sheet) throws Exception
	{
		// The P has id p and classes c and x inside a div of class d, so selectors on any of these
		// can be tried.
		String html = "<html><body><div class=\"d\"><p id=\"p\" class=\"c x\">t</p></div></body></html>";
		DDocument doc = (DDocument) new DocumentBuilderHTML().parse(
			new InputSource(new ByteArrayInputStream(html.getBytes("UTF-8"))));
		CSSStyleSheet s = new CSSStyleSheet(SD);
		s.parse(new StringReader(sheet), true);
		CSSAttribs a = new CSSAttribs(SD.fontCache, null);
		s.applyStyle((DElement) doc.getElementById("p"), a);
		return a;
	}
}
