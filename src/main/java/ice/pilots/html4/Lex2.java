package ice.pilots.html4;

import ice.dombase.LexBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lexer for well-formed XML and XHTML-like HTML. Reads the whole input, decodes it and
 * reports tags, attributes, text and CDATA to a LexCallback.
 */
public class Lex2 extends LexBase
{
	private static final String[] ENTITY_NAMES = {"lt", "gt", "amp", "quot", "apos", "nbsp"};
	private static final char[] ENTITY_CHARS = {'<', '>', '&', '"', '\'', '\u00A0'};

	private LexCallback cb;
	private InputStream in;
	private String encoding;

	public Lex2(LexCallback cb)
	{
		this.cb = cb;
	}

	/**
	 * encoding null means: the one the xml declaration names, else UTF-8.
	 */
	public void setInputStream(InputStream in, String encoding)
	{
		this.in = in;
		this.encoding = encoding;
	}

	public void parse() throws IOException
	{
		// The whole stream is read first, since the charset must be known before decoding. A read
		// that returns 0 also ends it.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0)
			bo.write(b, 0, n);
		byte[] data = bo.toByteArray();
		String declared = declaredCharset(data);
		// An encoding given by the caller wins over the declared one.
		String enc = encoding != null ? encoding : declared != null ? declared : "UTF-8";
		buf = new String(data, enc).toCharArray();
		end = buf.length;
		pos = 0;
		// a byte order mark is not text
		if (end > 0 && buf[0] == '\uFEFF')
			pos = 1;
		cb.startDocument();
		// Only a declared charset is reported, not the caller's or the default.
		if (declared != null)
			cb.documentCharset(declared);
		while (pos < end)
		{
			if (isTagStart(pos))
			{
				// A stop request is checked only before markup, so a text run in progress still
				// finishes.
				if (cb.isStopRequested())
					break;
				parseMarkup();
			}
			else
				parseText();
		}
		cb.progress(data.length, new ProgressDetail(data.length));
		cb.endDocument();
	}

	// The encoding named by a leading <?xml ...?>, or null. The declaration is ASCII.
	private static String declaredCharset(byte[] data) throws IOException
	{
		// Latin-1 maps each byte to one char, so an ASCII declaration reads the same whatever the
		// real encoding. A UTF-8 byte order mark shows as three chars.
		String s = new String(data, 0, Math.min(data.length, 256), "ISO-8859-1");
		if (s.startsWith("\u00EF\u00BB\u00BF"))
			s = s.substring(3);
		int e = s.indexOf("?>");
		if (!s.startsWith("<?xml") || e < 0)
			return null;
		s = s.substring(0, e);
		int i = s.indexOf("encoding");
		if (i < 0)
			return null;
		for (i += 8; i < s.length() && s.charAt(i) != '"' && s.charAt(i) != '\''; i++)
			;
		int j = i < s.length() ? s.indexOf(s.charAt(i), i + 1) : -1;
		return j < 0 ? null : s.substring(i + 1, j);
	}

	// '<' that opens markup; any other '<' is text
	private boolean isTagStart(int i)
	{
		if (buf[i] != '<' || i + 1 >= end)
			return false;
		char c = buf[i + 1];
		// A '<' followed by a space, a digit or the end of input stays text.
		return Character.isLetter(c) || c == '/' || c == '!' || c == '?' || c == '_' || c == ':';
	}

	private void parseText()
	{
		int start = pos++;
		while (pos < end && !isTagStart(pos))
			pos++;
		// Text is decoded in place, so the reported length can be shorter than the run.
		cb.textCharacters(buf, start, decode(start, pos));
	}

	// pos is at '<'
	private void parseMarkup()
	{
		char c = buf[pos + 1];
		if (startsWith("<!--", pos))
			pos = skipPast("-->", pos + 4);
		else if (startsWith("<![CDATA[", pos))
		{
			int s = pos + 9;
			int e = find("]]>", s);
			cb.cdataBody(buf, s, e - s);
			// An unclosed CDATA section runs to the end of the input.
			pos = Math.min(e + 3, end);
		}
		else if (c == '!')
			skipDeclaration();
		else if (c == '/')
		{
			pos += 2;
			int s = pos;
			int len = scanName();
			cb.endElement(this, buf, s, len, prefixLen(s, len));
			pos = skipPast(">", pos);
		}
		else if (c == '?')
		{
			// the name keeps its '?'
			int s = ++pos;
			pos++;
			// An <?xml declaration is reported as an element named ?xml, with its attributes
			// first. Other processing instructions are skipped.
			if (scanName() == 3 && startsWith("?xml", s))
			{
				parseAttributes();
				cb.startElement(this, buf, s, 4, 0, false);
			}
			else
				pos = skipPast("?>", pos);
		}
		else
		{
			int s = ++pos;
			int len = scanName();
			int plen = prefixLen(s, len);
			boolean terminated = parseAttributes();
			// An empty-element tag such as <br/> gets its endElement at once.
			cb.startElement(this, buf, s, len, plen, terminated);
			if (terminated)
				cb.endElement(this, buf, s, len, plen);
		}
	}

	// Reports the attributes and moves past the closing '>'. True if the tag ends with "/>".
	private boolean parseAttributes()
	{
		while (pos < end)
		{
			char c = buf[pos];
			if (c == '>')
			{
				pos++;
				return false;
			}
			if ((c == '/' || c == '?') && pos + 1 < end && buf[pos + 1] == '>')
			{
				pos += 2;
				return c == '/';
			}
			if (c <= ' ' || c == '/' || c == '?')
			{
				pos++;
				continue;
			}
			int ns = pos;
			int nlen = scanName();
			// An attribute without = gets its own name as value, as in checked.
			int vs = ns;
			int vlen = nlen;
			int p = pos;
			while (p < end && buf[p] <= ' ')
				p++;
			if (p < end && buf[p] == '=')
			{
				for (pos = p + 1; pos < end && buf[pos] <= ' '; pos++)
					;
				char q = pos < end ? buf[pos] : 0;
				if (q == '"' || q == '\'')
				{
					vs = ++pos;
					while (pos < end && buf[pos] != q)
						pos++;
					vlen = decode(vs, pos);
					pos++;
				}
				else
				{
					vs = pos;
					while (pos < end && buf[pos] > ' ' && buf[pos] != '>')
						pos++;
					vlen = decode(vs, pos);
				}
			}
			cb.elementAttribute(buf, ns, nlen, prefixLen(ns, nlen), vs, vlen);
		}
		return false;
	}

	// <!DOCTYPE ...> and the like, with an internal subset in [ ]
	private void skipDeclaration()
	{
		int depth = 0;
		for (pos += 2; pos < end; pos++)
		{
			char c = buf[pos];
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (c == '>' && depth <= 0)
			{
				pos++;
				return;
			}
		}
	}

	// Moves pos past a name; returns its length.
	private int scanName()
	{
		int s = pos;
		while (pos < end && buf[pos] > ' ' && "/>?=".indexOf(buf[pos]) < 0)
			pos++;
		return pos - s;
	}

	// length of "prefix:" in a name, or 0
	private int prefixLen(int s, int len)
	{
		for (int i = s; i < s + len; i++)
			if (buf[i] == ':')
				return i - s + 1;
		return 0;
	}

	// Decodes references in buf[from..to) in place; returns the new length.
	private int decode(int from, int to)
	{
		int w = from;
		for (int i = from; i < to; i++)
		{
			char c = buf[i];
			if (c == '&')
			{
				int semi = i + 1;
				// A name over 11 chars, or one without a closing ;, stays as text.
				while (semi < to && semi < i + 12 && buf[semi] != ';')
					semi++;
				int v = semi < to && buf[semi] == ';' ? entity(i + 1, semi) : -1;
				if (v >= 0)
				{
					// Writing never overtakes reading: a reference takes at least 3 chars and
					// yields at most 2.
					w += Character.toChars(v, buf, w);
					i = semi;
					continue;
				}
			}
			buf[w++] = c;
		}
		return w - from;
	}

	// The code point a reference names (between '&' and ';'), or -1.
	private int entity(int s, int e)
	{
		String name = new String(buf, s, e - s);
		if (name.startsWith("#"))
		{
			int radix = 10;
			name = name.substring(1);
			if (name.startsWith("x") || name.startsWith("X"))
			{
				radix = 16;
				name = name.substring(1);
			}
			try
			{
				int v = Integer.parseInt(name, radix);
				// Numeric references outside the Unicode range stay as text.
				return Character.isValidCodePoint(v) ? v : -1;
			}
			catch (NumberFormatException ex)
			{
				return -1;
			}
		}
		// Only these six names are known; any other stays as text.
		for (int i = 0; i < ENTITY_NAMES.length; i++)
			if (ENTITY_NAMES[i].equals(name))
				return ENTITY_CHARS[i];
		return -1;
	}

	private boolean startsWith(String s, int at)
	{
		if (at + s.length() > end)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (buf[at + i] != s.charAt(i))
				return false;
		return true;
	}

	// index of s in buf from 'from', or end
	private int find(String s, int from)
	{
		for (int i = from; i < end; i++)
			if (startsWith(s, i))
				return i;
		return end;
	}

	private int skipPast(String s, int from)
	{
		return Math.min(find(s, from) + s.length(), end);
	}
}
