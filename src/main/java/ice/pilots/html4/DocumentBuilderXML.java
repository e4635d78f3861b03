package ice.pilots.html4;

/**
 * A document builder that builds XML documents.
 */
public class DocumentBuilderXML extends DocumentBuilderImpl {

    /**
     * Get a new XML document.
     */
    protected DDocument getDocumentImpl() {
        // Each document gets its own Names table.
        Names names = new Names();
        // namespace 1 is the XML namespace
        DDocument document =
                getDocumentImpl(names, names.getNamespace(1));
        // HTML mode is off for XML documents.
        document.setHtmlMode(false);
        return document;
    }

}
