/*
 * Maps element and attribute names to int ids and back, with a separate table for each kind. Each
 * table is a Vector indexed by id plus a Hashtable from name to id, and both change together in
 * id(). The constructor fills both tables from the fixed name arrays, so HTML names get the same
 * ids in every instance, and later names are appended on first lookup.
 */
package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The element and attribute names of a document and their ids. The ids of HTML names are
 * their 1-based places in the HTML 4.01 indexes; other names get the next free ids.
 */
public class Names {

  /**
   * Order fixes the ids: "a" gets 1 and "#text" 92, so inserting or reordering names shifts every
   * id after it.
   */
  static final String[] ELEMENTS = {
    "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
    "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
    "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset",
    "font", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6",
    "head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex", "kbd",
    "label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript", "object",
    "ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script",
    "select", "small", "span", "strike", "strong", "style", "sub", "sup", "table", "tbody",
    "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt", "u", "ul",
    "var", "#text"
  };

  /**
   * Other classes pass literal ids such as 119 ("width"), 45 ("height") and 112 ("usemap"), so
   * this order must stay as it is.
   */
  static final String[] ATTRIBUTES = {
    "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
    "archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing", "char",
    "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code",
    "codebase", "codetype", "color", "cols", "colspan", "compact", "content", "coords",
    "data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face",
    "for", "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace",
    "http-equiv", "id", "ismap", "label", "lang", "language", "link", "longdesc",
    "marginheight", "marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref",
    "noresize", "noshade", "nowrap", "object", "onblur", "onchange", "onclick", "ondblclick",
    "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove",
    "onmouseout", "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload",
    "profile", "prompt", "readonly", "rel", "rev", "rows", "rowspan", "rules",
    "scheme", "scope", "scrolling", "selected", "shape", "size", "span", "src",
    "standby", "start", "style", "summary", "tabindex", "target", "text", "title",
    "type", "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width"
  };

  /**
   * Indexed directly by getNamespace: id 0 gives null, and ids past 3 throw
   * ArrayIndexOutOfBoundsException.
   */
  private static final String[] NAMESPACES = {
    null,
    "http://www.w3.org/XML/1998/namespace",
    "http://www.w3.org/2000/xmlns/",
    "http://www.w3.org/1999/xhtml"
  };

  private Vector elementNames = new Vector();
  private Hashtable elementIds = new Hashtable();
  private Vector attributeNames = new Vector();
  private Hashtable attributeIds = new Hashtable();

  public Names() {
    // Slot 0 holds null so real ids start at 1, which leaves 0 free as findAttributeId's "not
    // found".
    elementNames.addElement(null);
    for (int i = 0; i < ELEMENTS.length; i++) getElementId(ELEMENTS[i]);
    attributeNames.addElement(null);
    for (int i = 0; i < ATTRIBUTES.length; i++) getAttributeId(ATTRIBUTES[i]);
  }

  public String getNamespace(int id) {
    return NAMESPACES[id];
  }

  /**
   * The id of an element name, made on first use.
   */
  int getElementId(String name) {
    return id(name, elementNames, elementIds);
  }

  /**
   * An id never handed out throws ArrayIndexOutOfBoundsException from Vector.elementAt.
   */
  String getElementName(int id) {
    return (String)elementNames.elementAt(id);
  }

  int getAttributeId(String name) {
    return id(name, attributeNames, attributeIds);
  }

  /**
   * 0 when the attribute name has no id yet.
   */
  int findAttributeId(String name) {
    // Unlike getAttributeId, this adds no entry, so looking up an unknown name does not grow the
    // table.
    Integer id = (Integer)attributeIds.get(name);
    return id == null ? 0 : id.intValue();
  }

  String getAttributeName(int id) {
    return (String)attributeNames.elementAt(id);
  }

  private static int id(String name, Vector names, Hashtable ids) {
    // A name already present keeps its id, so a duplicate gets no second entry; a null name throws
    // NullPointerException from Hashtable.
    Integer id = (Integer)ids.get(name);
    if (id == null) {
      // The new id is the Vector's size before the add, so the name lands at that index.
      id = new Integer(names.size());
      names.addElement(name);
      ids.put(name, id);
    }
    return id.intValue();
  }
}
