package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * An element. Attributes are kept by name id (Names), in the order they were set.
 */
public class DElement extends DNode implements Element {

  private int[] attrIds = new int[2];
  private String[] attrValues = new String[2];
  private int numAttrs;
  /** What an IFRAME shows, set by its box. */
  EmbeddedObject embedded;

  protected DElement(DDocument doc, int id) {
    super(doc, id);
  }

  public short getNodeType() {
    return Node.ELEMENT_NODE;
  }

  public String getNodeName() {
    String name = doc.names.getElementName(tagId);
    return doc.isHtmlMode() ? name.toUpperCase() : name;
  }

  public String getTagName() {
    return getNodeName();
  }

  /*=============================== Attributes by id ===========================*/

  public String getAttribute(int id) {
    for (int i = 0; i < numAttrs; i++) {
      if (attrIds[i] == id) return attrValues[i];
    }
    return null;
  }

  /**
   * A null value removes the attribute. The document is laid out again; an IFRAME with a new
   * src shows it.
   */
  public void setAttribute(int id, String value) {
    if (id == 102 && embedded != null) {
      embedded.dispose();
      embedded = null;
    }
    for (int i = 0; i < numAttrs; i++) {
      if (attrIds[i] == id) {
        if (value != null) {
          attrValues[i] = value;
        } else {
          numAttrs--;
          System.arraycopy(attrIds, i + 1, attrIds, i, numAttrs - i);
          System.arraycopy(attrValues, i + 1, attrValues, i, numAttrs - i);
        }
        doc.mutate();
        return;
      }
    }
    if (value == null) return;
    if (numAttrs == attrIds.length) {
      int[] ids = new int[numAttrs * 2];
      String[] values = new String[numAttrs * 2];
      System.arraycopy(attrIds, 0, ids, 0, numAttrs);
      System.arraycopy(attrValues, 0, values, 0, numAttrs);
      attrIds = ids;
      attrValues = values;
    }
    attrIds[numAttrs] = id;
    attrValues[numAttrs++] = value;
    doc.mutate();
  }

  private int attributeId(String name) {
    return doc.names.findAttributeId(doc.isHtmlMode() ? name.toLowerCase() : name);
  }

  /*=============================== Attributes by name ===========================*/

  public String getAttribute(String name) {
    String v = getAttribute(attributeId(name));
    return v == null ? "" : v;
  }

  public void setAttribute(String name, String value) {
    String n = doc.isHtmlMode() ? name.toLowerCase() : name;
    setAttribute(doc.names.getAttributeId(n), value == null ? "" : value);
  }

  public void removeAttribute(String name) {
    setAttribute(attributeId(name), null);
  }

  public boolean hasAttribute(String name) {
    return getAttribute(attributeId(name)) != null;
  }

  public boolean hasAttributes() {
    return numAttrs > 0;
  }

  public Attr getAttributeNode(String name) {
    int id = attributeId(name);
    return getAttribute(id) == null ? null : new DAttr(this, id);
  }

  public Attr setAttributeNode(Attr newAttr) {
    Attr old = getAttributeNode(newAttr.getName());
    setAttribute(newAttr.getName(), newAttr.getValue());
    return old;
  }

  public Attr removeAttributeNode(Attr oldAttr) {
    removeAttribute(oldAttr.getName());
    return oldAttr;
  }

  public NamedNodeMap getAttributes() {
    return new NamedNodeMap() {
      public Node getNamedItem(String name) {
        return getAttributeNode(name);
      }
      public Node setNamedItem(Node arg) {
        return setAttributeNode((Attr)arg);
      }
      public Node removeNamedItem(String name) {
        Attr a = getAttributeNode(name);
        if (a == null) throw new DOMException(DOMException.NOT_FOUND_ERR, name);
        removeAttribute(name);
        return a;
      }
      public Node item(int index) {
        return index >= 0 && index < numAttrs ? new DAttr(DElement.this, attrIds[index]) : null;
      }
      public int getLength() {
        return numAttrs;
      }
      public Node getNamedItemNS(String ns, String localName) {
        return getNamedItem(localName);
      }
      public Node setNamedItemNS(Node arg) {
        return setNamedItem(arg);
      }
      public Node removeNamedItemNS(String ns, String localName) {
        return removeNamedItem(localName);
      }
    };
  }

  public String getAttributeNS(String ns, String localName) {
    return getAttribute(localName);
  }

  public void setAttributeNS(String ns, String qualifiedName, String value) {
    setAttribute(qualifiedName, value);
  }

  public void removeAttributeNS(String ns, String localName) {
    removeAttribute(localName);
  }

  public Attr getAttributeNodeNS(String ns, String localName) {
    return getAttributeNode(localName);
  }

  public Attr setAttributeNodeNS(Attr newAttr) {
    return setAttributeNode(newAttr);
  }

  public boolean hasAttributeNS(String ns, String localName) {
    return hasAttribute(localName);
  }

  public TypeInfo getSchemaTypeInfo() {
    return null;
  }

  public void setIdAttribute(String name, boolean isId) {
  }

  public void setIdAttributeNS(String ns, String localName, boolean isId) {
  }

  public void setIdAttributeNode(Attr idAttr, boolean isId) {
  }

  public NodeList getElementsByTagName(String name) {
    Vector v = new Vector();
    collectElements(this, name, v);
    return new DNodeList(v);
  }

  public NodeList getElementsByTagNameNS(String ns, String localName) {
    return getElementsByTagName(localName);
  }

  static void collectElements(DNode n, String name, Vector v) {
    for (DNode c = n.getFirstDChild(); c != null; c = c.next) {
      if (c instanceof DElement) {
        if (name.equals("*") || c.getNodeName().equalsIgnoreCase(name)
            && (c.doc.isHtmlMode() || c.getNodeName().equals(name))) {
          v.addElement(c);
        }
        collectElements(c, name, v);
      }
    }
  }

  public Node cloneNode(boolean deep) {
    DElement e = (DElement)doc.createElement(doc.names.getElementName(tagId));
    for (int i = 0; i < numAttrs; i++) e.setAttribute(attrIds[i], attrValues[i]);
    if (deep) {
      for (DNode c = getFirstDChild(); c != null; c = c.next) {
        e.appendDChild((DNode)c.cloneNode(true));
      }
    }
    return e;
  }

  /*=============================== HTMLElement ===========================*/

  public String getId() {
    return getAttribute(50);
  }

  public void setId(String id) {
    setAttribute(50, id);
  }

  public String getTitle() {
    return getAttribute(110);
  }

  public void setTitle(String title) {
    setAttribute(110, title);
  }

  public String getLang() {
    return getAttribute(53);
  }

  public void setLang(String lang) {
    setAttribute(53, lang);
  }

  public String getDir() {
    return getAttribute(37);
  }

  public void setDir(String dir) {
    setAttribute(37, dir);
  }

  public String getClassName() {
    return getAttribute(21);
  }

  public void setClassName(String className) {
    setAttribute(21, className);
  }

  public String getName() {
    return getAttribute(63);
  }

  public void setName(String name) {
    setAttribute(63, name);
  }

  /**
   * The document an IFRAME shows, or null.
   */
  public Object getEmbeddedDocument() {
    return embedded == null ? null : embedded.getDocument();
  }

  /*=============================== Scripting ===========================*/

  /**
   * Attributes of the element are script fields too (id, className, title, ...).
   */
  public Object getDynamicValue(String name, DynEnv env) {
    if (name.equals("tagName")) return getTagName();
    if (name.equals("getAttribute") || name.equals("setAttribute")) {
      return env.wrapMethod(this, name);
    }
    int id = attributeId(name.equals("className") ? "class" : name);
    if (id != 0) return getAttribute(id);
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object value, DynEnv env) {
    String n = name.equals("className") ? "class" : name;
    if (attributeId(n) != 0 || name.equals("className") || name.equals("id")) {
      setAttribute(n, env.toStr(value));
      return 1;
    }
    return super.setDynamicValue(name, value, env);
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    if (name.equals("getAttribute")) {
      String v = getAttribute(attributeId(env.toStr(args, 0)));
      return v;
    }
    if (name.equals("setAttribute")) {
      setAttribute(env.toStr(args, 0), env.toStr(args, 1));
      return env.wrapVoid();
    }
    return super.execDynamicMethod(name, args, env);
  }

  /**
   * An attribute of an element as a node.
   */
  static class DAttr extends DNode implements Attr {
    private DElement owner;

    DAttr(DElement owner, int id) {
      super(owner.doc, id);
      this.owner = owner;
    }

    public short getNodeType() {
      return Node.ATTRIBUTE_NODE;
    }

    public String getNodeName() {
      return doc.names.getAttributeName(tagId);
    }

    public String getName() {
      return getNodeName();
    }

    public String getNodeValue() {
      return getValue();
    }

    public String getValue() {
      return owner.getAttribute(tagId);
    }

    public void setValue(String value) {
      owner.setAttribute(tagId, value);
    }

    public void setNodeValue(String value) {
      setValue(value);
    }

    public String getTextContent() {
      return getValue();
    }

    public boolean getSpecified() {
      return true;
    }

    public Element getOwnerElement() {
      return owner;
    }

    public TypeInfo getSchemaTypeInfo() {
      return null;
    }

    public boolean isId() {
      return tagId == 50;
    }

    public Node getParentNode() {
      return null;
    }

    public Node cloneNode(boolean deep) {
      return new DAttr(owner, tagId);
    }
  }
}
