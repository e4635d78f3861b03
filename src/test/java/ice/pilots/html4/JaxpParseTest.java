/*
 * Checks that the html4 DocumentBuilderFactory parses documents through the standard JAXP calls,
 * in an XML mode and an HTML mode chosen by its "docType" attribute. The tests build documents
 * from bytes, files, URI strings or characters. They then inspect the resulting DOM: names,
 * attributes, decoded text, typed HTML element classes and the base URL taken from the input's
 * system id. One test covers the factory's attribute checks on their own.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class JaxpParseTest {

  /**
   * Builds the factory by implementation class name; with a null class loader JAXP uses the
   * context loader. The docType attribute, "xml" or "HTML", is set before the builder is made, so
   * it selects the parse mode.
   */
  private static Document parse(String docType, byte[] bytes) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance(
      "ice.pilots.html4.DocumentBuilderFactoryImpl", null);
    f.setAttribute("docType", docType);
    InputSource in = new InputSource(new ByteArrayInputStream(bytes));
    // The system id becomes the document's base URL, so relative links resolve against the
    // /tmp/pages/ directory.
    in.setSystemId("file:/tmp/pages/doc.html");
    return f.newDocumentBuilder().parse(in);
  }

  @Test
  public void parsesXmlAndHtmlThroughTheFactory() throws Exception {
    // The bytes are encoded as ISO-8859-1 to match the declaration, so é is a single byte that
    // must be read by the declared charset.
    byte[] xml = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<list kind=\"a\">"
      + "<item n=\"1\">caf\u00e9 &amp; &#x41;</item><empty/><![CDATA[<raw>]]></list>").getBytes("ISO-8859-1");
    Document d = parse("xml", xml);
    Element root = d.getDocumentElement();
    assertEquals("list", root.getNodeName());
    assertEquals("a", root.getAttribute("kind"));
    // The declaration's version and encoding must not appear as root attributes; only kind
    // remains.
    assertEquals(1, root.getAttributes().getLength());
    assertFalse(root.hasAttribute("version"));
    Element item = (Element)root.getFirstChild();
    assertEquals("1", item.getAttributes().item(0).getNodeValue());
    // Both references are decoded into one text node: &amp; becomes & and &#x41; becomes A.
    assertEquals("caf\u00e9 & A", item.getFirstChild().getNodeValue());
    assertEquals("caf\u00e9 & A", item.getFirstChild().getTextContent());
    Node empty = item.getNextSibling();
    assertEquals("empty", empty.getNodeName());
    assertFalse(empty.hasChildNodes());
    // The CDATA section stays a separate node whose value is the markup exactly as written.
    assertEquals("<raw>", empty.getNextSibling().getNodeValue());
    assertEquals("file:/tmp/pages/doc.html", ((DDocument)d).getBaseURL().toString());

    Document h = parse("HTML", ("<html><body><p>a<img src=\"x.png\" alt=\"x\"/></p>"
      + "<textarea name=\"t\">v</textarea><a href=\"b.html\">b</a><iframe src=\"f.html\"/>"
      + "<map name=\"m\"><area href=\"c.html\" coords=\"0,0,1,1\"/></map><form/>"
      + "<xml id=\"i\"/></body></html>").getBytes("UTF-8"));
    // HTML mode reports element names in upper case, while the getElementsByTagName calls below
    // still find them by lower-case names.
    assertEquals("HTML", h.getDocumentElement().getNodeName());
    DImageElement img = (DImageElement)h.getElementsByTagName("img").item(0);
    // The numeric attribute key reads the same value as the typed getSrc accessor.
    assertEquals("x.png", img.getAttribute(102));
    assertEquals("x.png", img.getSrc());
    assertEquals("P", img.getParentNode().getNodeName());
    assertTrue(h.getElementsByTagName("textarea").item(0) instanceof DTextAreaElement);
    assertTrue(h.getElementsByTagName("a").item(0) instanceof DAnchorElement);
    assertTrue(h.getElementsByTagName("iframe").item(0) instanceof DIFrameElement);
    assertTrue(h.getElementsByTagName("map").item(0) instanceof DMapElement);
    assertTrue(h.getElementsByTagName("area").item(0) instanceof DAreaElement);
    assertTrue(h.getElementsByTagName("form").item(0) instanceof DFormElement);
    assertTrue(h.getElementsByTagName("xml").item(0) instanceof DXmlElement);
    // A relative href resolves against the directory of the system id.
    assertEquals("file:/tmp/pages/b.html", ((DDocument)h).resolveUrl("b.html"));
  }

  @Test
  public void filesUrisAndCharactersParseAndTrailingTextIsDropped() throws Exception {
    File f = File.createTempFile("doc", ".xml");
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write("<r>caf\u00e9</r>\n".getBytes("UTF-8"));
    out.close();
    DocumentBuilder b = DocumentBuilderFactory.newInstance(
      "ice.pilots.html4.DocumentBuilderFactoryImpl", null).newDocumentBuilder();
    // The same markup arrives through four input kinds: bytes, a File, a URI string and a
    // character stream, and each must yield é.
    Document[] ds = {parse("xml", "<r>caf\u00e9</r>\n".getBytes("UTF-8")), b.parse(f), b.parse(f.toURI().toString()),
      b.parse(new InputSource(new StringReader("<r>caf\u00e9</r>\n")))};
    for (int i = 0; i < ds.length; i++) {
      assertEquals("caf\u00e9", ds[i].getDocumentElement().getTextContent());
      // the newline after the root is no child of the document
      assertSame(ds[i].getDocumentElement(), ds[i].getLastChild());
    }
  }

  @Test
  public void factoryRefusesUnknownAttributesAndNulls() {
    DocumentBuilderFactoryImpl f = new DocumentBuilderFactoryImpl();
    // A new factory starts in XML mode.
    assertEquals("xml", f.getAttribute("docType"));
    try {
      f.setAttribute("validating", "true");
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("unrecognized attribute", ex.getMessage());
    }
    try {
      f.setAttribute("docType", null);
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals("null parameters not allowed", ex.getMessage());
    }
    try {
      f.getAttribute("other");
      fail();
    } catch (IllegalArgumentException ex) {
    }
  }

  @Test
  public void xmlModeKeepsCaseAndPlainElements() throws Exception {
    // In XML mode case is kept and img gets no HTML element class, so a lower-case lookup of root
    // finds nothing.
    Document d = parse("xml", "<Root><img src=\"s\"/></Root>".getBytes("UTF-8"));
    assertEquals("Root", d.getDocumentElement().getTagName());
    Node img = d.getDocumentElement().getFirstChild();
    assertFalse(img instanceof DImageElement);
    assertEquals(0, d.getElementsByTagName("root").getLength());
  }
}
