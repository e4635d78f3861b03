package ice.pilots.html4;

import ice.dombase.LexBase;

/**
 * Receives what Lex2 finds. Names and values are offsets into a char buffer that is only
 * valid during the call. Attributes come before the startElement of their tag.
 */
public interface LexCallback
{
	public void progress(int bytesRead, ProgressDetail pd);

	public void cdataBody(char[] cdata, int start, int length);

	public void documentCharset(String charset);

	/**
	 * Precedes the startElement of its tag, so a receiver gathers attributes until that call; copy
	 * the chars before returning.
	 */
	public void elementAttribute(
		char[] attr,
		int attrNameBase,
		int attrNameNlen,
		int attrNameIsPrefixLen,
		int attrValueBase,
		int attrValueVlen);

	public void endDocument();

	public void endElement(
		LexBase lexBase,
		char[] startTag,
		int startTagBase,
		int startTagNlen,
		int startTagIsPrefixLen);

	public boolean isStopRequested();

	public void startDocument();

	public void startElement(
		LexBase lexBase,
		char[] startTag,
		int startTagBase,
		int startTagNlen,
		int startTagIsPrefixLen,
		boolean isTerminated);

	/**
	 * incharnum chars starting at base; copy them before returning as well.
	 */
	public void textCharacters(char[] pcDataBuffer, int base, int incharnum);
}
