/*
 * Roots the DOM tree of a page and hosts document-wide services. createElement maps names to ids
 * through Names and, in HTML mode, picks element subclasses. The base URL and charset feed URL
 * resolution and line breaking. processEvent sends DOMEvents through capture, target and bubble
 * phases using the listeners stored on each DNode. The transform methods write this document and a
 * stylesheet as XML text and run the platform XSLT transformer. Many node creation and copying
 * methods throw NOT_SUPPORTED_ERR.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventListener;

/**
 * A document: the root of the DOM, its names, its base URL, and the events of its nodes.
 */
public class DDocument extends DNode implements org.w3c.dom.Document {

  /**
   * Maps element names to the numeric ids that createElement and the element classes work with.
   */
  Names names;
  private String namespace;
  private DOMImplementation impl;
  /**
   * When set, createElement lower-cases tag names and builds HTML element subclasses.
   */
  private boolean htmlMode;
  private URL baseURL;
  /**
   * Kept apart from baseURL so getDocumentURI returns the text even when it fails to parse.
   */
  private String baseUrl;
  /**
   * Returned by both getInputEncoding and getXmlEncoding.
   */
  private String defaultCharset;
  /** 0 when the text needs no reordering of its own (see TextBox). */
  int charsetId;
  /**
   * Set only for Thai charsets by setDefaultCharset; null otherwise.
   */
  private BreakIterator wordIterator;
  /** The view of the pilot that shows this document, or null. */
  DomView domView;

  protected DDocument(Names names, String namespace, DOMImplementation impl) {
    // There is no owner document yet during construction, so null is passed and doc is then
    // pointed at this.
    super(null, 0);
    this.doc = this;
    this.names = names;
    this.namespace = namespace;
    this.impl = impl;
  }

  public short getNodeType() {
    return Node.DOCUMENT_NODE;
  }

  public String getNodeName() {
    return "#document";
  }

  void setHtmlMode(boolean htmlMode) {
    this.htmlMode = htmlMode;
  }

  boolean isHtmlMode() {
    return htmlMode;
  }

  /*=============================== URLs and charset ===========================*/

  void setBaseUrl(String url) {
    baseUrl = url;
    try {
      // A malformed URL leaves baseURL null, so resolveUrl then accepts only absolute URLs.
      baseURL = new URL(url);
    } catch (MalformedURLException ex) {
      baseURL = null;
    }
  }

  public URL getBaseURL() {
    return baseURL;
  }

  /**
   * The URL relative to the base URL; the string itself when it can't be resolved.
   */
  public String resolveUrl(String url) {
    try {
      // With a base, relative parts are joined to it: base ".../a/b.html" and "c.png" give
      // ".../a/c.png".
      return baseURL == null ? new URL(url).toString() : new URL(baseURL, url).toString();
    } catch (MalformedURLException ex) {
      // Input that cannot be resolved is returned as given instead of failing the caller.
      return url;
    }
  }

  /**
   * Thai text has no spaces between its words, so its documents break lines with the
   * dictionary break iterator of the language.
   */
  void setDefaultCharset(String charset) {
    defaultCharset = charset;
    // Compared case-insensitively, so "TIS-620" also selects the Thai iterator.
    String cs = charset.toLowerCase();
    if (cs.equals("tis-620") || cs.equals("windows-874")) {
      // Other charsets leave any iterator set earlier in place.
      wordIterator = BreakIterator.getLineInstance(new Locale("th"));
    }
  }

  BreakIterator getWordIterator() {
    return wordIterator;
  }

  /**
   * The break iterator for the language of the text itself, found from its first letter
   * outside ASCII.
   */
  BreakIterator getWordIteratorForLanguage(char[] text) {
    for (int i = 0; i < text.length; i++) {
      // U+0E00 to U+0E7F is the Unicode Thai block; any Thai character in the text selects a new
      // Thai line iterator.
      if (text[i] >= 0x0e00 && text[i] <= 0x0e7f) {
        return BreakIterator.getLineInstance(new Locale("th"));
      }
    }
    // Text without Thai characters falls back to the document's iterator, which may be null.
    return getWordIterator();
  }

  /*=============================== The view ===========================*/

  DomView getDomView() {
    return domView;
  }

  /**
   * The text, the tree or an attribute changed: lay the page out and paint it again.
   */
  void mutate() {
    // Without a view there is nothing to lay out again, so the call does nothing.
    if (domView != null) domView.mutate();
  }

  /*=============================== Events ===========================*/

  /**
   * Ids: 1 click, 2 dblclick, 3 mousedown, 4 mouseup, 5 mouseover, 6 mousemove, 7 mouseout,
   * 8 keypress, 9 keydown, 10 keyup, 11 focus, 12 blur, 13 load, 14 unload, 15 abort,
   * 16 error, 17 select, 18 change, 19 submit, 20 reset, 21 resize, 22 scroll, 23 help,
   * 24 DOMFocusIn, 25 DOMFocusOut, 26 DOMActivate, 27 DOMSubtreeModified,
   * 28 DOMCharacterDataModified, 29 DOMNodeInserted, 30 DOMNodeRemoved, 31 DOMAttrModified.
   */
  DOMEvent createDOMEvent(int id) {
    DOMEvent e;
    // Ids from 27 up get mutation events, ids up to 12 and from 21 to 26 get UI events, and 13 to
    // 20 get plain DOMEvents; id 22 (scroll) gives a DOMUIEvent.
    if (id >= 27) e = new DMutationEvent();
    else if (id <= 12 || id == 21 || id == 22 || id == 23 || (id >= 24 && id <= 26)) e = new DOMUIEvent();
    else e = new DOMEvent();
    e.setTypeId(id);
    return e;
  }

  /**
   * Sends the event to the listeners on the path from the document to its target: capture on
   * the ancestors, then the target, then bubbling back up. Then the default action runs unless
   * a listener cancelled it.
   */
  void processEvent(DOMEvent e) {
    // An event with no target is aimed at the document itself, whose path is then empty.
    if (e.target == null) e.target = this;
    Vector path = new Vector();
    // The path lists ancestors nearest first; capture walks it backwards, from the document down.
    for (DNode n = e.target.parent; n != null; n = n.parent) path.addElement(n);
    e.phase = DOMEvent.CAPTURING_PHASE;
    // Once a listener sets stopped, no further node is visited.
    for (int i = path.size() - 1; i >= 0 && !e.stopped; i--) {
      callListeners((DNode)path.elementAt(i), e, true);
    }
    if (!e.stopped) {
      e.phase = DOMEvent.AT_TARGET;
      // At the target both kinds of listener run, capturing ones first.
      callListeners(e.target, e, true);
      callListeners(e.target, e, false);
    }
    // Non-bubbling events end at the target; bubbling also stops once stopped is set.
    if (e.getBubbles()) {
      e.phase = DOMEvent.BUBBLING_PHASE;
      for (int i = 0; i < path.size() && !e.stopped; i++) {
        callListeners((DNode)path.elementAt(i), e, false);
      }
    }
    // Cleared so the event no longer points at the last node visited after dispatch.
    e.currentTarget = null;
    // The default action runs unless a listener cancelled, even if propagation was stopped;
    // defaultDone records that it ran.
    if (!e.cancelled && e.action != null) {
      e.action.handleEvent(e);
      e.defaultDone = true;
    }
  }

  void processEvent(DMutationEvent e) {
    // The cast selects the general overload instead of calling this method again.
    processEvent((DOMEvent)e);
  }

  private static void callListeners(DNode n, DOMEvent e, boolean capture) {
    // A node without a listener list is skipped without touching currentTarget.
    if (n.listeners == null) return;
    e.currentTarget = n;
    // Copying to an array lets listeners add or remove listeners during dispatch without
    // disturbing this loop.
    Object[] ls = n.listeners.toArray();
    String type = e.getType();
    for (int i = 0; i < ls.length; i++) {
      Object[] l = (Object[])ls[i];
      // Each entry is {type, EventListener, Boolean capture}; a listener runs only when its
      // capture flag matches the phase and its type equals the event's.
      if (((Boolean)l[2]).booleanValue() == capture && l[0].equals(type)) {
        ((EventListener)l[1]).handleEvent(e);
      }
    }
  }

  /*=============================== Transform ===========================*/

  /**
   * The text of the XSLT transform of this document by the stylesheet.
   */
  String transformNode(org.w3c.dom.Document stylesheet) throws IOException {
    StringWriter out = new StringWriter();
    transform(stylesheet, new StreamResult(out));
    return out.toString();
  }

  /**
   * The transform's nodes replace the children of the result document.
   */
  void transformNodeToObject(org.w3c.dom.Document stylesheet, org.w3c.dom.Document result)
      throws IOException {
    DOMResult r = new DOMResult();
    // The old children are removed only after the transform returns, so a failing transform leaves
    // result unchanged.
    transform(stylesheet, r);
    while (result.getFirstChild() != null) result.removeChild(result.getFirstChild());
    // Nodes are rebuilt through result's own factory methods, since the DOMResult node belongs to
    // another document.
    copyNodes(r.getNode(), result, result);
  }

  /**
   * Our nodes carry no namespace URIs, so both documents go to the transformer as XML text.
   */
  private void transform(org.w3c.dom.Document stylesheet, Result result) throws IOException {
    try {
      StringBuffer xsl = new StringBuffer(), xml = new StringBuffer();
      writeXml(stylesheet, xsl);
      writeXml(this, xml);
      TransformerFactory.newInstance()
        .newTransformer(new StreamSource(new StringReader(xsl.toString())))
        .transform(new StreamSource(new StringReader(xml.toString())), result);
    } catch (TransformerException ex) {
      // Transformer failures surface as an IOException carrying only the message.
      throw new IOException(ex.getMessage());
    }
  }

  /**
   * Writes the children of n, not n itself; only text and elements are written, and every element
   * as an open and close tag pair, even when empty.
   */
  private static void writeXml(Node n, StringBuffer sb) {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Text) {
        escape(c.getNodeValue(), sb);
      } else if (c instanceof Element) {
        sb.append('<').append(c.getNodeName());
        NamedNodeMap a = c.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
          sb.append(' ').append(a.item(i).getNodeName()).append("=\"");
          escape(a.item(i).getNodeValue(), sb);
          sb.append('"');
        }
        sb.append('>');
        writeXml(c, sb);
        sb.append("</").append(c.getNodeName()).append('>');
      }
    }
  }

  private static void escape(String s, StringBuffer sb) {
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // Escapes the characters that would break element text or a double-quoted attribute value.
      if (ch == '&') sb.append("&amp;");
      else if (ch == '<') sb.append("&lt;");
      else if (ch == '>') sb.append("&gt;");
      else if (ch == '"') sb.append("&quot;");
      else sb.append(ch);
    }
  }

  /**
   * The same filter as writeXml: only text and elements are copied, attributes by name and value.
   */
  private static void copyNodes(Node from, Node to, org.w3c.dom.Document d) {
    for (Node c = from.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Text) {
        to.appendChild(d.createTextNode(c.getNodeValue()));
      } else if (c instanceof Element) {
        Element e = d.createElement(c.getNodeName());
        NamedNodeMap a = c.getAttributes();
        for (int i = 0; i < a.getLength(); i++) {
          e.setAttribute(a.item(i).getNodeName(), a.item(i).getNodeValue());
        }
        to.appendChild(e);
        copyNodes(c, e, d);
      }
    }
  }

  /*=============================== org.w3c.dom.Document ===========================*/

  public Element createElement(String tagName) {
    // In HTML mode names are lower-cased before lookup, so "DIV" and "div" get the same id.
    String name = htmlMode ? tagName.toLowerCase() : tagName;
    int id = names.getElementId(name);
    // An element named xml gets DXmlElement in either mode.
    if (name.equals("xml")) return new DXmlElement(this, id);
    if (!htmlMode) return new DElement(this, id);
    // These ids select element subclasses; any other id gets a plain DElement.
    switch (id) {
      case 1 : return new DAnchorElement(this, id);
      case 6 : return new DAreaElement(this, id);
      case 32 : return new DFormElement(this, id);
      case 45 : return new DIFrameElement(this, id);
      case 46 : return new DImageElement(this, id);
      case 55 : return new DMapElement(this, id);
      case 82 : return new DTextAreaElement(this, id);
    }
    return new DElement(this, id);
  }

  public Text createTextNode(String data) {
    return new DTextNode(this, data, false);
  }

  public Element getDocumentElement() {
    // The first element child is the root; other children before it are skipped.
    for (DNode c = getFirstDChild(); c != null; c = c.next) {
      if (c instanceof DElement) return (Element)c;
    }
    return null;
  }

  public DocumentType getDoctype() {
    return null;
  }

  public DOMImplementation getImplementation() {
    return impl;
  }

  public NodeList getElementsByTagName(String tagname) {
    Vector v = new Vector();
    // The list is built once at call time, so later changes to the tree do not show in it.
    DElement.collectElements(this, tagname, v);
    return new DNodeList(v);
  }

  public NodeList getElementsByTagNameNS(String ns, String localName) {
    // Namespaces are ignored; only the local name is matched.
    return getElementsByTagName(localName);
  }

  public Element getElementById(String id) {
    // Asks for "*" and returns the first element of that list whose attribute 50 equals id, or
    // null.
    NodeList all = getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      DElement e = (DElement)all.item(i);
      if (id.equals(e.getAttribute(50))) return e;
    }
    return null;
  }

  public Element createElementNS(String ns, String qualifiedName) {
    // The namespace is dropped; the qualified name, prefix included, goes to createElement.
    return createElement(qualifiedName);
  }

  public Attr createAttribute(String name) {
    throw notSupported();
  }

  public Attr createAttributeNS(String ns, String qualifiedName) {
    throw notSupported();
  }

  public DocumentFragment createDocumentFragment() {
    throw notSupported();
  }

  public Comment createComment(String data) {
    throw notSupported();
  }

  public CDATASection createCDATASection(String data) {
    throw notSupported();
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data) {
    throw notSupported();
  }

  public EntityReference createEntityReference(String name) {
    throw notSupported();
  }

  public Node importNode(Node importedNode, boolean deep) {
    throw notSupported();
  }

  public Node adoptNode(Node source) {
    throw notSupported();
  }

  public Node renameNode(Node n, String ns, String qualifiedName) {
    throw notSupported();
  }

  /**
   * Returned rather than thrown, so callers write throw notSupported() and the compiler sees each
   * method end.
   */
  private static DOMException notSupported() {
    return new DOMException(DOMException.NOT_SUPPORTED_ERR, "not supported");
  }

  public Node cloneNode(boolean deep) {
    throw notSupported();
  }

  public String getInputEncoding() {
    return defaultCharset;
  }

  public String getXmlEncoding() {
    return defaultCharset;
  }

  public boolean getXmlStandalone() {
    return false;
  }

  public void setXmlStandalone(boolean xmlStandalone) {
  }

  public String getXmlVersion() {
    return "1.0";
  }

  public void setXmlVersion(String xmlVersion) {
  }

  public boolean getStrictErrorChecking() {
    return false;
  }

  public void setStrictErrorChecking(boolean strictErrorChecking) {
  }

  public String getDocumentURI() {
    return baseUrl;
  }

  public void setDocumentURI(String documentURI) {
    // Setting the URI also replaces the base URL used by resolveUrl.
    setBaseUrl(documentURI);
  }

  public DOMConfiguration getDomConfig() {
    return null;
  }

  public void normalizeDocument() {
    // Delegates to the normalize that DDocument inherits from DNode.
    normalize();
  }

  public String getNamespaceURI() {
    return namespace;
  }
}
