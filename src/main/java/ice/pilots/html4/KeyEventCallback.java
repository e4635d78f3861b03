package ice.pilots.html4;

import java.awt.event.KeyEvent;

/**
 * Set by an embedding program to see keys first; false vetoes the key.
 */
public interface KeyEventCallback {

  boolean onKeyPressed(KeyEvent e);

  boolean onKeyReleased(KeyEvent e);

  boolean onKeyTyped(KeyEvent e);
}
