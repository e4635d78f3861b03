package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;

/**
 * A form control: it belongs to the FORM around it and gives its value to a submission.
 */
public class FormTypeElement extends DElement {

  protected FormTypeElement(DDocument doc, int id) {
    super(doc, id);
  }

  public DFormElement getDForm() {
    // Returns the nearest FORM ancestor, or null for a control outside any form.
    for (DNode n = parent; n != null; n = n.parent) {
      if (n instanceof DFormElement) return (DFormElement)n;
    }
    return null;
  }

  public HTMLFormElement getForm() {
    return getDForm();
  }

  /**
   * The name the value is sent under, or null when the control has none.
   */
  String getNameForServer() {
    return getAttribute(63);
  }

  /**
   * A submission sends every line break as CR LF.
   */
  String fixValue(String value) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\r' || c == '\n') {
        sb.append("\r\n");
        // CR LF counts as one break, so "a\r\nb", "a\rb" and "a\nb" all give "a\r\nb".
        if (c == '\r' && i + 1 < value.length() && value.charAt(i + 1) == '\n') i++;
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  void recordData(FormSubmitData data, Object submitSource) {
  }

  void reset() {
  }
}
