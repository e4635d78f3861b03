package ice.storm;

import java.awt.Component;
import java.awt.Cursor;

/**
 * Stand-in for the host framework's document pane base: it keeps the scroll position and
 * serves the cursor and clear requests of a pilot's pane.
 */
public abstract class DocPane {

  private int scrollX;
  private int scrollY;

  protected abstract Component getPaneComponent();

  public int getScrollX() {
    return scrollX;
  }

  public int getScrollY() {
    return scrollY;
  }

  protected void setScrollPosition(int x, int y) {
    scrollX = x;
    scrollY = y;
  }

  public void setCursor(int cursorType) {
    Component c = getPaneComponent();
    if (c != null) c.setCursor(Cursor.getPredefinedCursor(cursorType));
  }

  /**
   * A new document starts at the top left.
   */
  public void reqClear() {
    setScrollPosition(0, 0);
    Component c = getPaneComponent();
    if (c != null) c.repaint();
  }
}
