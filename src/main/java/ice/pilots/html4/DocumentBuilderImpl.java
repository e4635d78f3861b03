/*
 * Abstract JAXP builder that creates empty documents through the subclass's getDocumentImpl and
 * fills them with a Lex2 parser driving an XMLDOMBuilder. All instances share one DOM
 * implementation, created lazily under a class lock and registered together with a new StormBase.
 * Entity resolvers and error handlers are accepted but ignored.
 */
package ice.pilots.html4;

import ice.dom.DOMImplementationImpl;
import ice.dom.DocumentImpl;
import ice.storm.StormBase;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds an XML document instance.
 */
public abstract class DocumentBuilderImpl extends DocumentBuilder {
    private static volatile DOMImplementation domImpl;
    private boolean namespaceAware = true;
    private boolean validating = false;

    public DOMImplementation getDOMImplementation() {
        // The class lock ensures that only one implementation is created and registered. The
        // volatile field makes the finished instance visible to later readers.
        synchronized (DocumentBuilderImpl.class) {
            if (domImpl == null) {
                DOMImplementation impl = new DOMImplementationImpl();
                DOMImplementationImpl.setInstance(
                    new StormBase(), (DOM)impl
                );
                domImpl = impl;
            }
        }
        return domImpl;
    }

    public boolean isNamespaceAware() {
        return namespaceAware ;
    }

    public boolean isValidating() {
        return validating ;
    }

    public Document parse(InputSource is) throws IOException, SAXException  {
        DDocument document = (DDocument)newDocument();
        String systemId = is.getSystemId();
        // The system id becomes the document's base URL.
        if (systemId != null) {
            document.setBaseUrl(systemId);
        }
        Lex2 parser = new Lex2(new XMLDOMBuilder(document));
        // The byte stream is read in its encoding; without one, the character stream as UTF-8, else
        // the system id is opened (and closed).
        InputStream in = is.getByteStream();
        String encoding = is.getEncoding();
        if (in == null && is.getCharacterStream() != null) {
            CharArrayWriter w = new CharArrayWriter();
            char[] c = new char[4096];
            // The character stream is read fully into memory in 4096-char chunks and re-encoded as
            // UTF-8, so the parser always receives bytes with a known encoding.
            for (int n; (n = is.getCharacterStream().read(c)) > 0; ) w.write(c, 0, n);
            in = new ByteArrayInputStream(w.toString().getBytes("UTF-8"));
            encoding = "UTF-8";
        } else if (in == null) {
            in = new URL(systemId).openStream();
        }
        parser.setInputStream(in, encoding);
        try {
            parser.parse();
        } finally {
            // Only a stream this method created is closed. A byte stream supplied by the caller
            // stays open.
            if (in != is.getByteStream()) in.close();
        }
        return document;
    }

    public Document newDocument() {
        return getDocumentImpl();
    }

    public void setEntityResolver(EntityResolver er) {
    }

    public void setErrorHandler(ErrorHandler eh) {
    }
    
    protected abstract DDocument getDocumentImpl();
    
    protected DDocument getDocumentImpl(Names names, String namespace) {
        // Creates the shared implementation if a document is built before getDOMImplementation has
        // been called.
        if (domImpl == null) {
            getDOMImplementation();
        }
        return new DocumentImpl(names, namespace, domImpl);
    }
}
