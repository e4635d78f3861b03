package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Keeps the focusable elements of a document and which of them has the focus.
 */
class FocusManager {

  Vector cssboxes = new Vector();
  Vector domnodes = new Vector();
  int theFocusedElement = -1;
  Dimension viewDimension = new Dimension();

  FocusManager(DDocument doc, CSSLayout cssLayout, ThePilot pilot) {
  }

  boolean isDisabled(int i) {
    return false;
  }

  boolean isOnScreen(Rectangle r) {
    return true;
  }

  int focusDefaultBox() {
    return -1;
  }

  void setFocusedBox(int i) {
    theFocusedElement = i;
  }

  protected boolean localDFM(int direction) {
    return false;
  }

  void setFrameFocused(boolean focused) {
  }
}
