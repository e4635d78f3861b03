/*
 * Drives Lex2 over small inputs and checks the exact sequence of callbacks it makes, which Rec
 * records as one string. The cases cover reference decoding in text and attributes, skipped
 * markup, CDATA, the XML declaration, self-closing tags and how the byte encoding is chosen.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;

import ice.dombase.LexBase;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class Lex2Test
{
	// records the callbacks as one string
	static class Rec implements LexCallback
	{
		/**
		 * Square brackets mark callbacks and parentheses mark text, so adjacent events stay apart
		 * in the expected strings.
		 */
		StringBuffer sb = new StringBuffer();

		public void progress(int bytesRead, ProgressDetail pd) {}
		public void cdataBody(char[] c, int s, int l) { sb.append("[cdata " + new String(c, s, l) + "]"); }
		public void documentCharset(String cs) { sb.append("[charset " + cs + "]"); }
		public void elementAttribute(char[] a, int nb, int nl, int np, int vb, int vl)
		{
			// A positive np is printed after the name; in these tests it equals the prefix length
			// with its colon, for example 2 for x:href and 4 for svg:br.
			sb.append("[@" + new String(a, nb, nl) + (np > 0 ? "/" + np : "") + "=" + new String(a, vb, vl) + "]");
		}
		public void endDocument() { sb.append("[eod]"); }
		public void endElement(LexBase l, char[] t, int b, int n, int p) { sb.append("[/" + new String(t, b, n) + "]"); }
		public boolean isStopRequested() { return false; }
		public void startDocument() { sb.append("[sod]"); }
		public void startElement(LexBase l, char[] t, int b, int n, int p, boolean term)
		{
			sb.append("[" + new String(t, b, n) + (p > 0 ? "/" + p : "") + (term ? " term" : "") + "]");
		}
		public void textCharacters(char[] t, int b, int n) { sb.append("(" + new String(t, b, n) + ")"); }
	}

	private static String lex(byte[] data, String enc) throws Exception
	{
		Rec r = new Rec();
		Lex2 lex = new Lex2(r);
		// With a null encoding the lexer chooses the charset itself and uses the declared one when
		// there is one.
		lex.setInputStream(new ByteArrayInputStream(data), enc);
		lex.parse();
		return r.sb.toString();
	}

	private static String lex(String s) throws Exception
	{
		return lex(s.getBytes("UTF-8"), null);
	}

	@Test
	public void referencesDecodedInTextAndAttributes() throws Exception
	{
		// Text is decoded only once: &amp;lt; becomes the literal &lt;, and the unknown &bogus;
		// stays as written. Attributes are reported before the start tag they belong to.
		assertEquals("[sod][@title=<a&b>\"'][p](x&lt;\u00A0AA\u00e9&bogus;)[/p][eod]",
			lex("<p title='&lt;a&amp;b&gt;&quot;&apos;'>x&amp;lt;&nbsp;&#65;&#x41;&#xE9;&bogus;</p>"));
		// An unquoted value is accepted, and a bare attribute takes its own name as its value. A
		// lone < stays text.
		assertEquals("[sod][@x:href/2=u][@c=v][@checked=checked][a](1 < 2)[/a][eod]",
			lex("<a x:href=\"u\" c=v checked>1 < 2</a>"));
	}

	@Test
	public void cdataRawAndMarkupSkipped() throws Exception
	{
		// The doctype with its internal subset, the comment and the processing instruction produce
		// no callbacks.
		assertEquals("[sod][s][cdata a &amp; <b>][/s][eod]",
			lex("<!DOCTYPE s [<!ENTITY e 'x'>]><s><!-- c <t> --><?pi x?><![CDATA[a &amp; <b>]]></s>"));
	}

	@Test
	public void declarationAndSelfClosing() throws Exception
	{
		// The declaration reports the charset first, then its pseudo-attributes, then a ?xml
		// start. A self-closing tag gets term followed by a matching end.
		assertEquals("[sod][charset UTF-8][@version=1.0][@encoding=UTF-8][?xml][r][svg:br/4 term][/svg:br][/r][eod]",
			lex("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><svg:br/></r>"));
	}

	@Test
	public void declaredEncodingUsed() throws Exception
	{
		byte[] d = "<?xml version='1.0' encoding='ISO-8859-1'?><p>\u00e9</p>".getBytes("ISO-8859-1");
		assertEquals("[sod][charset ISO-8859-1][@version=1.0][@encoding=ISO-8859-1][?xml][p](\u00e9)[/p][eod]",
			lex(d, null));
		// a given encoding wins
		assertEquals("[sod][p](\u00c3\u00a9)[/p][eod]", lex("<p>\u00e9</p>".getBytes("UTF-8"), "ISO-8859-1"));
	}
}
