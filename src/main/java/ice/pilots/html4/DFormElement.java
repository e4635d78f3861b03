package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * A FORM: its controls are the form control elements inside it.
 */
public class DFormElement extends DElement implements HTMLFormElement {

  protected DFormElement(DDocument doc, int id) {
    super(doc, id);
  }

  private Vector getControls() {
    Vector all = new Vector();
    collectElements(this, "*", all);
    Vector v = new Vector();
    for (int i = 0; i < all.size(); i++) {
      if (all.elementAt(i) instanceof FormTypeElement) v.addElement(all.elementAt(i));
    }
    return v;
  }

  public HTMLCollection getElements() {
    return new DCollection(getControls());
  }

  public int getLength() {
    return getControls().size();
  }

  public String getAcceptCharset() {
    return getAttribute(2);
  }

  public void setAcceptCharset(String acceptCharset) {
    setAttribute(2, acceptCharset);
  }

  public String getAction() {
    return getAttribute(5);
  }

  public void setAction(String action) {
    setAttribute(5, action);
  }

  public String getEnctype() {
    return getAttribute(39);
  }

  public void setEnctype(String enctype) {
    setAttribute(39, enctype);
  }

  public String getMethod() {
    return getAttribute(61);
  }

  public void setMethod(String method) {
    setAttribute(61, method);
  }

  public String getTarget() {
    return getAttribute(108);
  }

  public void setTarget(String target) {
    setAttribute(108, target);
  }

  /**
   * Loads the action URL with each control's data as its query string.
   */
  public void submit() {
    FormSubmitData data = new FormSubmitData();
    Vector controls = getControls();
    for (int i = 0; i < controls.size(); i++) {
      ((FormTypeElement)controls.elementAt(i)).recordData(data, this);
    }
    String action = getAction();
    String url = doc.resolveUrl(action == null ? "" : action);
    String q = data.toString();
    if (q.length() > 0) url += (url.indexOf('?') < 0 ? "?" : "&") + q;
    if (doc.domView != null) doc.domView.load(url);
  }

  /**
   * Each control takes its default value again; the page is painted again to show them.
   */
  public void reset() {
    Vector controls = getControls();
    for (int i = 0; i < controls.size(); i++) {
      ((FormTypeElement)controls.elementAt(i)).reset();
    }
    doc.mutate();
  }
}
