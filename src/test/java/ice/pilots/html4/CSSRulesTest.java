package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

public class CSSRulesTest
{
	static final StormData SD = new StormData();

	static CSSDecl decl(String prop, String value)
	{
		char[] buf = (prop + value).toCharArray();
		return CSSLookup.parseDeclaration(SD.fontCache, buf, 0, prop.length(), prop.length(), value.length());
	}

	// "name=value" of each decl of a chain
	static String str(CSSDecl d)
	{
		StringBuffer sb = new StringBuffer();
		for (; d != null; d = d.next)
			sb.append(sb.length() > 0 ? " " : "").append(CSSLookup.getPropName(d.id) + "=" + d);
		return sb.toString();
	}

	@Test
	public void shorthands()
	{
		assertEquals("margin-top=1px margin-right=1px margin-bottom=1px margin-left=1px", str(decl("margin", "1px")));
		assertEquals("margin-top=1px margin-right=2em margin-bottom=1px margin-left=2em", str(decl("margin", "1px 2em")));
		assertEquals("margin-top=1px margin-right=2px margin-bottom=3px margin-left=4px", str(decl("margin", "1px 2px 3px 4px")));
		assertNull(decl("margin", "1px 2px 3px 4px 5px"));
		String b = str(decl("border", "red 1px solid"));
		assertEquals("border-top-width=1px border-top-style=solid border-top-color=#ff0000", b.substring(0, b.indexOf(" border-right")));
		assertEquals(12, b.split(" ").length);
		assertEquals("font-style=italic font-weight=bold font-size=12px line-height=1.5 font-family=Arial, serif",
			str(decl("font", "italic bold 12px/1.5 Arial, serif")));
		assertNull(decl("colour", "red"));
		assertNull(decl("color", "12px"));
	}

	@Test
	public void unitsToPx()
	{
		CSSAttribs p = new CSSAttribs(SD.fontCache, null);
		assertEquals(16, p.font_size);
		p.apply(decl("font-size", "20px"));
		CSSAttribs a = new CSSAttribs(SD.fontCache, p);
		a.apply(decl("margin-left", "1em"));
		assertEquals(20, a.margin_left);
		// font-size first, em of the parent; then margins in the new size
		CSSDecl m = decl("margin", "1em");
		CSSDecl f = decl("font-size", "1.5em");
		m.next.next.next.next = f;
		a.apply(m);
		assertEquals(30, a.font_size);
		assertEquals(30, a.margin_top);
		a.apply(decl("padding-left", "12pt"));
		assertEquals(16, a.padding_left);
		a.apply(decl("padding-left", "1in"));
		assertEquals(96, a.padding_left);
		a.apply(decl("width", "50%"));
		assertEquals(50, a.width);
		assertEquals(1, a.percentage_flag & 1);
		a.apply(decl("line-height", "1.5"));
		assertEquals(150, a.line_height);
		assertEquals(0x200000, a.percentage_flag & 0x200000);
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
		assertEquals("color=#ff0000 font-family=Times New Roman", str(b.getDeclarations()));
	}

	static DElement p;

	// the style of the P of a fixed page under the sheet
	static CSSAttribs style(String sheet) throws Exception
	{
		String html = "<html><body><div class=\"d\"><p id=\"p\" class=\"c x\">t</p></div></body></html>";
		DDocument doc = (DDocument) new DocumentBuilderHTML().parse(
			new InputSource(new ByteArrayInputStream(html.getBytes("UTF-8"))));
		p = (DElement) doc.getElementById("p");
		CSSStyleSheet s = new CSSStyleSheet(SD);
		s.parse(new StringReader(sheet), true);
		CSSAttribs a = new CSSAttribs(SD.fontCache, null);
		s.applyStyle(p, a);
		return a;
	}

	static String color(String sheet) throws Exception
	{
		return CSSUtil.colorToString(style(sheet).color);
	}

	@Test
	public void selectors() throws Exception
	{
		assertEquals("#ff0000", color("#p { color: red } .c { color: lime } p { color: blue }"));
		assertEquals("#ff0000", color("p { color: blue } .c { color: lime } #p { color: red }"));
		assertEquals("#00ff00", color("P.x { color: lime } p { color: blue }"));
		assertEquals("#0000ff", color("p { color: lime } p { color: blue }"));
		assertEquals("#ff0000", color("div > p { color: red }"));
		assertEquals("#000000", color("body > p { color: red }"));
		assertEquals("#ff0000", color("body p { color: red }"));
		assertEquals("#ff0000", color("[class~=x] { color: red } .y { color: blue }"));
		assertEquals("#000000", color("p:hover { color: red }"));
		// CSSLex reads a block without rules as a selector up to the next '{'
		assertEquals("#ff0000", color("@page { margin: 1in } p { color: red }"));
		CSSAttribs a = style("@media print { p { color: red } } @media screen, print { p { margin-left: 3px } }");
		assertEquals("#000000", CSSUtil.colorToString(a.color));
		assertEquals(3, a.margin_left);
		// user agent rules are below author rules
		CSSStyleSheet s = new CSSStyleSheet(SD);
		s.parse(new StringReader("#p { color: red }"), false);
		s.parse(new StringReader("p { color: blue }"), true);
		a = new CSSAttribs(SD.fontCache, null);
		s.applyStyle(p, a);
		assertEquals("#0000ff", CSSUtil.colorToString(a.color));
		assertNull(s.getPseudoStyle(p, ":before", a));
	}
}
