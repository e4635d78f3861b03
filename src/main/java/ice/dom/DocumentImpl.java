/*
 * A DDocument subclass whose constructor hands its names, namespace and DOM implementation
 * straight to the superclass.
 */
package ice.dom;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.Names;

import org.w3c.dom.DOMImplementation;

/**
 * The document class the builders make.
 */
public class DocumentImpl extends DDocument {

  public DocumentImpl(Names names, String namespace, DOMImplementation impl) {
    super(names, namespace, impl);
  }
}
