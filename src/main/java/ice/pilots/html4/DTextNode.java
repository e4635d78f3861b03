/*
 * Holds a DOM text node's characters in its own char array and, after every change, recomputes the
 * offsets where a line may break. Preformatted text breaks only after newlines; other text breaks
 * at word boundaries from the document's BreakIterator or, when there is none, at spaces, newlines
 * and zero-width spaces. Each break is stored as the offset just after it, negated for a newline.
 * The CharacterData edits all end in setData, which rebuilds the text, calls doc.mutate only when
 * the length or breaks changed, and always fires a mutation event.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.Defs;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DTextNode extends DNode implements Text, CharacterData {
	/**
	 * Read once when the class loads, false unless the ice.pilots.html4.checkLocaleFromText
	 * setting says otherwise; when true the document is asked for an iterator suited to the text's
	 * own characters.
	 */
	private static boolean checkLanguage;
	static {
		checkLanguage = Defs.booleanProperty("ice.pilots.html4.checkLocaleFromText", false);
	}

	boolean isPre = false;
	/**
	 * Once set it stays set, so every later text passed to initializeText, including through
	 * setData, is stored back to front.
	 */
	private boolean isReversed;
	/**
	 * Set by the count step and reused by the offset step, which clears it unless there were no
	 * breaks to record.
	 */
	private BreakIterator wordIter;

	char[] text;
	/**
	 * numBreaks entries, each the offset after a break: positive for spaces and zero-width spaces,
	 * negative for newlines. Example: "a\nb" gives {-2}.
	 */
	int[]  breakOffset;
	List nonModifableBreakOffset;
	int numBreaks = 0;

	DTextNode(DDocument doc, char[] buf, int offset, int length, boolean isPre) {
		super(doc, 92);
		this.isPre  = isPre;
		initializeText(buf, offset, length);
	}

	DTextNode(DDocument doc, String s, boolean isPre) {
		super(doc, 92);
		this.isPre  = isPre;
		initializeText(s);
	}

	public void init() {
		if (isPre) {
			numBreaks = calculatePreNumbreaks(text);
			breakOffset = calculatePreLinebreaks(text, numBreaks);
		}
		else {
			numBreaks = calculateNonPreNumbreaks(text);
			breakOffset = calculateNonPreLinebreaks(text, numBreaks);
		}
		nonModifableBreakOffset = getNonModifiableBreakOffsets(breakOffset);
	}

	private List getNonModifiableBreakOffsets(int[] breakOffset) {
		List list = new ArrayList();
		for (int i = 0; i < breakOffset.length; i++) {
			list.add(new Integer(breakOffset[i]));
		}
		return Collections.unmodifiableList(list);
	}

	void reverseText() {
		if (!isReversed) {
			isReversed = true;
			// Re-running initialization on the current text with the flag set reverses it and
			// recomputes the breaks; the guard keeps a second call from reversing it back.
			initializeText(text, 0, text.length);
		}
	}

	private void initializeText(String aString) {
		initializeText(aString.toCharArray(), 0, aString.length());
	}

	private void initializeText(char[] aBuf, int offset, int length) {
		// A fresh array, so later changes to the caller's buffer do not reach this node.
		text = new char[length];
		if (isReversed) {
			for (int idx=0;idx<length;idx++) {
				text[idx] = aBuf[offset+length-1-idx];
			}
		}
		else {
			System.arraycopy(aBuf, offset, text, 0, length);
		}
		init();
	}

	private int calculateNonPreNumbreaks(char[] aBuf) {
		int count = 0;
		if (checkLanguage) {
			wordIter = doc.getWordIteratorForLanguage(aBuf);
		}
		else {
			wordIter = doc.getWordIterator();
		}
		if (wordIter != null) {
			wordIter.setText(new String(aBuf));
			wordIter.first();
			// Counting starts after first(), so every boundary after 0 is counted, including the
			// one at the end of the text, which the decrement removes.
			while (wordIter.next() != BreakIterator.DONE) {
				count++;
			}
			if (count > 0) {
				count--;
			}
		}
		else {
			for (int pos = 0; pos < aBuf.length; pos++) {
				if (aBuf[pos] == ' ' || aBuf[pos] == 0x000a || aBuf[pos] == 0x200b) {
					count++;
				}
			}
		}
		return count;
	}

	private int calculatePreNumbreaks(char[] aBuf) {
		int count = 0;
		for (int pos = 0; pos<aBuf.length; pos++) {
			if (aBuf[pos] == 0x000a) {
				count++;
			}
		}
		return count;
	}

	// Newline breaks are stored as negative offsets, other breaks as positive ones.
	private int[] calculateNonPreLinebreaks(char[] aBuf, int aNumbreaks) {
		if (aNumbreaks == 0) {
			return new int[0];
		}
		int count = 0;
		int pos = 0;
		int[] chrBreakOffsets = new int[aNumbreaks];
		// Depends on calculateNonPreNumbreaks having picked the iterator; setText restarts it at
		// the start of the text.
		if (wordIter != null) {
			wordIter.setText(new String(aBuf));
		}
		while (pos < aBuf.length) {
			if (wordIter != null) {
				int t = wordIter.next();
				if (t == BreakIterator.DONE) {
					break;
				}
				pos = t;
			}
			else {
				while (pos < aBuf.length) {
					if (aBuf[pos] == ' ' || aBuf[pos] == 0x000a || aBuf[pos] == 0x200b) {
						break;
					}
					pos++;
				}
			}
			if (pos < aBuf.length) {
				if (aBuf[pos] == 0x000a) {
					pos++;
					chrBreakOffsets[count++] = -pos;
				}
				else if (aBuf[pos] == 0x200b) {
					pos++;
					chrBreakOffsets[count++] = pos;
				}
				else {
					// A run of spaces gives one break after the last space. Example without an
					// iterator: "ab cd" scans to the space at 2, skips to 3 and stores 3, then the
					// next scan reaches the end and stops.
					while (pos < aBuf.length) {
						if (aBuf[pos] != ' ') {
							break;
						}
						pos++;
					}
					chrBreakOffsets[count++] = pos;
				}
			}
			else {
				break;
			}
		}
		wordIter = null;
		return chrBreakOffsets;
	}

	private int[] calculatePreLinebreaks(char[] aBuf, int aNumbreaks) {
		int[] chrBreakOffset = new int[aNumbreaks];
		int idx = 0;
		for (int pos = 0; pos < aBuf.length; pos++) {
	    		if (aBuf[pos] == 0x000a) {
				// -pos-1 is the negated offset just after the newline, matching the non-pre form:
				// a newline at 1 gives -2.
				chrBreakOffset[idx++] = (-pos -1);
			}
		}
		return chrBreakOffset;
	}

	boolean isEmpty() {
		// Only a node holding exactly one space counts as empty; "" does not.
		return text.length == 1 && text[0] == ' ';
	}

	/* normalize implements Node.normalize
	 * Work with 'this' and its successors.
	 * While a successor text node has the same preserve/not-preserve status,
	 * merge it into this node and recompute the break offsets.
	 */
	public void normalize() {
		// 92 is the tag id the constructors pass up, so this checks for a following text sibling.
		if (next != null && next.tagId == 92) {
	    		DTextNode t_node = (DTextNode)next;
			if (isPre == t_node.isPre) {
				StringBuffer sb = new StringBuffer();
				synchronized (sb) {
					sb.append(text);
		    			do {
						sb.append(t_node.text);
						// After each removal the loop reads next again, stopping at no sibling, a
						// non-text node or one with a different isPre.
						parent.removeDChild(t_node);
						if (next == null || next.tagId != 92) {
							break;
						}
						t_node = (DTextNode)next;
		    			} while (isPre == t_node.isPre);
					// One setData for the merged text recomputes the breaks once and fires one
					// mutation event.
					setData(sb.toString());
				}
			}
		}
	}

	/**
	 * @see org.w3c.dom.Node#getNodeType()
	 */
	public short getNodeType() {
		return Node.TEXT_NODE;
	}

	/**
	 * @see org.w3c.dom.Node#getNodeName()
	 */
	public String getNodeName() {
		return "#text";
	}

	/**
	 * @see org.w3c.dom.Node#getNodeValue()
	 */
	public String getNodeValue() {
		return getData();
	}

	/**
	 * @see org.w3c.dom.Node#setNodeValue(String)
	 */
	public void setNodeValue(String nodeValue) {
		setData(nodeValue);
	}

	protected DNode appendDChild(DNode n) { return null; }
	protected DNode removeDChild(DNode node) { return null; }
	protected DNode getFirstDChild() { return null; }
	protected DNode getLastDChild() { return null; }

	/**
	 * @see org.w3c.dom.CharacterData#getData()
	 */
	public String getData() {
		return new String(text);
	}

	/**
	 * @see org.w3c.dom.CharacterData#setData(String)
	 */
	public void setData(String data) {
		int oldNumBreaks = numBreaks;
		int oldTextLength = text.length;
		// initializeText replaces breakOffset, so the old offsets are copied out first for the
		// comparison below.
		int [] oldBreakOffset = new int[numBreaks];
		System.arraycopy(breakOffset, 0, oldBreakOffset, 0, breakOffset.length);

		initializeText(data);

		// Example: changing "cat" to "dog" keeps length 3 and no breaks, so doc.mutate is skipped,
		// yet the event below still fires.
		if (oldNumBreaks != numBreaks || oldTextLength != text.length) {
			doc.mutate();
		}
		else {
			for (int i = 0; i < oldNumBreaks; i++) {
				if (oldBreakOffset[i] != breakOffset[i]) {
					doc.mutate();
					break;
				}
			}
		}

		DMutationEvent evt =
			(DMutationEvent)doc.createDOMEvent(28);
		evt.target = this;
		doc.processEvent(evt);
	}

	/**
	 * @see org.w3c.dom.CharacterData#getLength()
	 */
	public int getLength() {
		return text.length;
	}

	/**
	 * @see org.w3c.dom.CharacterData#substringData(int, int)
	 */
	public String substringData(int offset, int count) {
		// A count past the end gives the text to its end; an offset or count outside the text
		// throws IndexOutOfBoundsException from the String constructor.
		return new String(text, offset, Math.min(count, text.length - offset));
	}

	/**
	 * @see org.w3c.dom.CharacterData#appendData(String)
	 */
	public void appendData(String arg) {
		setData(new StringBuffer().append(getData()).append(arg).toString());
	}

	/**
	 * @see org.w3c.dom.CharacterData#insertData(int, String)
	 */
	public void insertData(int offset, String arg) {
		String s = getData();
		// offset is not checked here; outside 0 to the length, substring throws
		// StringIndexOutOfBoundsException rather than a DOMException.
		s = new StringBuffer()
			.append(s.substring(0, offset))
			.append(arg)
			.append(s.substring(offset))
			.toString();
		setData(s);
	}

	/**
	 * @see org.w3c.dom.CharacterData#deleteData(int, int)
	 */
	public void deleteData(int offset, int count) {
		replaceData(offset, count, "");
	}

	/**
	 * @see org.w3c.dom.CharacterData#replaceData(int, int, String)
	 */
	public void replaceData(int offset, int count, String arg) {
		// A negative count is passed as offset -1 so it fails the same DOMException check, and end
		// clamps the count to the text left: on "hello", replaceData(3, 10, "p") gives end 5 and
		// "help".
		checkOffset(count < 0 ? -1 : offset);
		String s = getData();
		int end = offset + Math.min(count, s.length() - offset);
		setData(s.substring(0, offset) + arg + s.substring(end));
	}

	/**
	 * @see org.w3c.dom.Text#splitText(int)
	 */
	public Text splitText(int offset) {
		checkOffset(offset);
		// The new node copies from offset to the end before setData cuts this node short; it goes
		// right after this node, or stays detached when there is no parent.
		DTextNode t = new DTextNode(doc, text, offset, text.length - offset, isPre);
		if (parent != null) parent.insertDChild(t, next);
		setData(new String(text, 0, offset));
		return t;
	}

	private void checkOffset(int offset) {
		if (offset < 0 || offset > text.length) {
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "offset " + offset);
		}
	}

	public boolean isElementContentWhitespace() {
		return false;
	}

	public String getWholeText() {
		return getData();
	}

	public Text replaceWholeText(String content) {
		setData(content);
		return this;
	}

	public Node cloneNode(boolean deep) {
		// deep changes nothing since text nodes keep no children; the stored characters are copied
		// as they are, and the clone starts with isReversed false.
		return new DTextNode(doc, text, 0, text.length, isPre);
	}

	public String toString() {
		return getData();
	}

	/* scripting support methods */

	private final static int
		Field_data = 1,
		Field_length = 2;

	private final static int
		Method_appendData = -1,
		Method_deleteData = -2,
		Method_insertData = -3,
		Method_replaceData = -4,
		Method_splitText = -5,
		Method_substringData = -6;

	public Object getDynamicValue(String name, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return env.wrapMethod(this, name);
		}
		else if (id > 0) {
			return getDynamicValue(id, env);
		}
		return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			// Method names cannot be assigned.
			return 2;
		}
		else if (id > 0) {
			return setDynamicValue(id, value, env);
		}
		return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int id = toDynamicId(name);
		if (id < 0) {
			return execDynamicMethod(id, args, env);
		}
		return super.execDynamicMethod(name, args, env);
	}

	private Object getDynamicValue(int key_id, DynEnv env) {
		switch(key_id) {
			case Field_data : return getData();
			case Field_length : return env.wrapInt(getLength());
		}
		return null;
	}

	// 1 = value accepted, 2 = read-only / not handled
	private int setDynamicValue(int key_id, Object value, DynEnv env) {
		if (key_id == Field_data) {
			setData(env.toStr(value));
			return 1;
		}
		else if (key_id == Field_length) {
			// assignments to length are silently ignored
			return 1;
		}
		return 2;
	}

	private Object execDynamicMethod(int key_id, Object[] args, DynEnv env) {
		switch (key_id) {
			case Method_appendData :
				appendData(env.toStr(args, 0)); break;
			case Method_deleteData : {
				int offset = env.toInt(args, 0);
				int count = env.toInt(args, 1);
				deleteData(offset, count);
				break;
			}
			case Method_insertData : {
				int offset = env.toInt(args, 0);
				String text = env.toStr(args, 1);
				insertData(offset, text);
				break;
			}
			case Method_replaceData : {
				int offset = env.toInt(args, 0);
				int count = env.toInt(args, 1);
				String text = env.toStr(args, 2);
				replaceData(offset, count, text);
				break;
			}
			case Method_splitText : {
				int offset = env.toInt(args, 0);
				// splitText and substringData return their results; the other methods give the
				// environment's void value.
				return splitText(offset);
			}
			case Method_substringData : {
				int offset = env.toInt(args, 0);
				int count = env.toInt(args, 1);
				return substringData(offset, count);
			}
		}
		return env.wrapVoid();
	}

	/**
	 * The length, and for length 10 the first letter, picks one candidate, which must still match
	 * exactly. Example: "insertData" has length 10 and starts with 'i', giving Method_insertData.
	 */
	private static int toDynamicId(String s) {
		int id = 0;
		String guess = null;
		switch (s.length()) {
			case 4 :
				guess = "data"; id = Field_data; break;
			case 6 :
				guess = "length"; id = Field_length; break;
			case 9:
				guess = "splitText"; id = Method_splitText; break;
			case 10:
				switch (s.charAt(0)) {
					case 'a' :
						guess = "appendData"; id = Method_appendData; break;
					case 'd' :
						guess = "deleteData"; id = Method_deleteData; break;
					case 'i' :
						guess = "insertData"; id = Method_insertData; break;
				}
				break;
			case 11:
				guess = "replaceData"; id = Method_replaceData; break;
			case 13 :
				guess = "substringData"; id = Method_substringData; break;
		}
		if (guess != null && (guess == s || guess.equals(s))) {
			return id;
		}
		return 0;
	}
}
