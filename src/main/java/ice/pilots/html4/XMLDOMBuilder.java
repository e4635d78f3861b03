package ice.pilots.html4;

import ice.dombase.LexBase;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLDOMBuilder implements LexCallback
{
	private Vector attributeNameList = new Vector();

	/* 
	 * Lists storing the attribute names and values are kept.
	 * These values would be used to create the document elements and
	 * attributes.
	 */
	private Vector attributeValueList = new Vector();
	private Node currentNode;
	private DDocument document;
	private boolean rootElementFound;

	public XMLDOMBuilder(DDocument document)
	{
		this.document = document;
	}

	public void progress(int bytesRead, ProgressDetail pd)
	{
		//ignore;
	}

	public void cdataBody(char[] cdata, int start, int length)
	{
		// convert to string and trim it
		String text = new String(cdata, start, length).trim();
		// if length of string is zero, or no element is open, then return
		if (text.length() == 0 || !rootElementFound || currentNode == document)
			return;
		//create text node and append it to the current node.
		Text textNode = document.createTextNode(text);
		currentNode.appendChild(textNode);
	}

	public void documentCharset(String charset)
	{
		document.setDefaultCharset(charset);
	}

	public void elementAttribute(
		char[] attr,
		int attrNameBase,
		int attrNameNlen,
		int attrNameIsPrefixLen,
		int attrValueBase,
		int attrValueVlen)
	{
		// Names and values are queued in matching order, because the lexer reports attributes
		// before the startElement of their tag. startElement consumes the queue by index.
		attributeNameList.addElement(
			new String(attr, attrNameBase, attrNameNlen));
		attributeValueList.addElement(
			new String(attr, attrValueBase, attrValueVlen));
	}

	public void endDocument()
	{
		//ignore
	}

	public void endElement(
		LexBase lexBase,
		char[] startTag,
		int startTagBase,
		int startTagNlen,
		int startTagIsPrefixLen)
	{
		/* if root element is not found, or it is closed, the following tags should be ignored.
		 */
		if (!rootElementFound || currentNode == document)
			return;
		// new current node is the parent node
		currentNode = currentNode.getParentNode();
	}

	public boolean isStopRequested()
	{
		return false;
	}

	public void startDocument()
	{
		rootElementFound = false;
	}

	public void startElement(
		LexBase lexBase,
		char[] startTag,
		int startTagBase,
		int startTagNlen,
		int startTagIsPrefixLen,
		boolean isTerminated)
	{
		//converted tagName
		String tagName = new String(startTag, startTagBase, startTagNlen);
		/*
		 * if element name is ?xml, then ignore it. make the attribute name
		 * and value lists empty.
		 */
		if (tagName.equals("?xml"))
		{
			// The declaration's own attributes must be discarded so they are not applied to the
			// root element.
			attributeNameList.clear();
			attributeValueList.clear();
			return;
		}
		// if root element is not found, then make rootElement found true.
		if (!rootElementFound)
		{
			rootElementFound = true;
		}
		// create document element for the current element.
		Element element = document.createElement(tagName);
		/*
		 * If current node is null, than append
		 * this element to document, else append it to current node.
		 */
		if (currentNode == null)
		{
			// Only the first element goes under the document: currentNode is null only before it.
			document.appendChild(element);
		}
		else
		{
			currentNode.appendChild(element);
		}
		/* attributes creation */
		int size = attributeNameList.size();
		for (int i = 0; i < size; i++) 
		{
			element.setAttribute((String) attributeNameList.elementAt(i),(String) attributeValueList.elementAt(i));
		}
		/* 
		 * attribute name and value lists too should be cleared, if any data
		 * is there, because they have already been dealt with.		
		 */
		attributeNameList.clear();
		attributeValueList.clear();
		// the new element becomes current node.
		currentNode = element;
	}

	public void textCharacters(char[] pcDataBuffer, int base, int incharnum)
	{
		// text outside the root element is dropped
		if (!rootElementFound || currentNode == document)
			return;
		// Unlike cdataBody, character data is appended untrimmed, including whitespace-only runs.
		currentNode.appendChild(
			document.createTextNode(new String(pcDataBuffer, base, incharnum)));
	}
}
