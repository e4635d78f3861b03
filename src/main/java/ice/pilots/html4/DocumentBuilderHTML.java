package ice.pilots.html4;

/**
 * A document builder that builds HTML documents.
 */
public class DocumentBuilderHTML extends DocumentBuilderImpl {

    /**
     * Get a new HTML document.
     */
    protected DDocument getDocumentImpl() {
        // Each document gets its own Names table.
        Names names = new Names();
        // namespace 3 is the HTML namespace
        DDocument document =
                getDocumentImpl(names, names.getNamespace(3)
            );
        // HTML mode is set after creation, whatever the namespace.
        document.setHtmlMode(true);
        return document;
    }

}
