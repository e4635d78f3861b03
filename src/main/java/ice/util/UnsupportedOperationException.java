/*
 * An unchecked exception that carries only a message, passed to RuntimeException.
 */
package ice.util;

public class UnsupportedOperationException extends RuntimeException {

  public UnsupportedOperationException(String msg) {
    super(msg);
  }
}
