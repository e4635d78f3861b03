/*
 * Answers DOM feature queries and makes new XML documents, and keeps one static DOM set through
 * setInstance. getFeature reuses hasFeature, giving this object for a supported feature and null
 * otherwise.
 */
package ice.dom;

import ice.pilots.html4.DOM;
import ice.pilots.html4.DocumentBuilderXML;
import ice.storm.StormBase;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The DOM implementation of the pilot; one is registered with the browser that uses it.
 */
public class DOMImplementationImpl implements DOMImplementation, DOM {

  private static DOM instance;

  public static void setInstance(StormBase s, DOM dom) {
    instance = dom;
  }

  public boolean hasFeature(String feature, String version) {
    String f = feature.toLowerCase();
    // Feature names match in any case, versions only exactly: hasFeature("HTML", "2.0") is true,
    // hasFeature("xml", "3.0") false.
    boolean v = version == null || version.equals("") || version.equals("1.0") || version.equals("2.0");
    return v && (f.equals("xml") || f.equals("html") || f.equals("core") || f.equals("events"));
  }

  public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "document types");
  }

  public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
    Document d = new DocumentBuilderXML().newDocument();
    // The root element is added only when a qualified name is given; otherwise the document has no
    // children.
    if (qualifiedName != null) d.appendChild(d.createElementNS(namespaceURI, qualifiedName));
    return d;
  }

  public Object getFeature(String feature, String version) {
    return hasFeature(feature, version) ? this : null;
  }
}
