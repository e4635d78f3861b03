package ice.dombase;

import java.io.IOException;

/**
 * Base of the markup lexers. The lexer passes itself to the element callbacks; it holds the
 * decoded characters and the scan position.
 */
public abstract class LexBase
{
	// the whole document, decoded
	protected char[] buf;
	// next char to read and end of the data in buf
	protected int pos;
	/**
	 * buf may be longer than the data; characters from end on are not part of the document.
	 */
	protected int end;

	public abstract void parse() throws IOException;
}
