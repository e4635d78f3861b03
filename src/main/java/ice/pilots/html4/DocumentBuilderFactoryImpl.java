/*
 * JAXP factory whose single recognized attribute, "docType", chooses the builder. The value
 * "html", in any letter case, yields an HTML builder, and any other value yields an XML builder.
 * The constructor seeds the default value "xml". Features are not kept, and getFeature always
 * returns false.
 */
package ice.pilots.html4;

import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A document factory implementation.
 */
public class DocumentBuilderFactoryImpl extends DocumentBuilderFactory {
    public static final String DOCTYPE = "docType";
    public static final String DOCTYPE_XML = "xml";
    public static final String DOCTYPE_HTML = "html";

    private Hashtable attributes;
    private String docType = DOCTYPE_XML;

    /**
     * Construct a document factory.
     */
    public DocumentBuilderFactoryImpl() {
        attributes = new Hashtable();
        attributes.put(DOCTYPE, docType);
    }

    /**
     * Get a document builder attribute.
     */
    public Object getAttribute(String name) throws IllegalArgumentException {
        // Unknown names throw instead of returning null; only keys seeded by the constructor
        // exist.
        Object value = attributes.get(name);
        if (value == null) {
            throw new IllegalArgumentException("unrecognized attribute");
        }
        return value;
    }

    /**
     * Get a document builder feature.
     */
    public boolean getFeature(String name) {
        return false;
    }

    /**
     * Create a document builder
     */
    public DocumentBuilder newDocumentBuilder()
        throws ParserConfigurationException
    {
        String docType = (String)attributes.get(DOCTYPE);
        // The value is cast to String, so a non-String value stored through setAttribute fails
        // here with ClassCastException.
        if (docType.equalsIgnoreCase(DOCTYPE_HTML)) {
            return new DocumentBuilderHTML();
        }
        return new DocumentBuilderXML();
    }

    /**
     * Set a document builder attribute.
     */
    public void setAttribute(String name, Object value)
        throws IllegalArgumentException
    {
        if (name == null || value == null) {
            throw new IllegalArgumentException("null parameters not allowed");
        }

        // Only keys that already exist may be set, which leaves "docType" as the one settable
        // attribute.
        if (!attributes.containsKey(name)) {
            throw new IllegalArgumentException("unrecognized attribute");
        }

        attributes.put(name, value);
    }

    /**
     * Set a document builder feature; features are ignored.
     */
    public void setFeature(String name, boolean value) {
    }
}
