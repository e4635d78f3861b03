package ice.pilots.html4;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The name=value pairs of a form submission, as application/x-www-form-urlencoded.
 */
class FormSubmitData {

  private StringBuffer query = new StringBuffer();

  /**
   * Controls without a name send nothing.
   */
  void appendData(String name, String value) {
    // A null value is sent as an empty one, as in "name=".
    if (name == null || name.length() == 0) return;
    // The values 1 and "x y" give a=1&b=x+y.
    if (query.length() > 0) query.append('&');
    query.append(encode(name)).append('=').append(encode(value == null ? "" : value));
  }

  private static String encode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      return s;
    }
  }

  public String toString() {
    return query.toString();
  }
}
