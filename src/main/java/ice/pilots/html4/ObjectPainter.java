package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * Paints the replaced content of an ObjectBox. AWT components that show such content
 * implement it too: they move themselves to the box instead of painting.
 */
public interface ObjectPainter {

  /** The content's own size. */
  Dimension getPreferredSize();

  /** Paints the content with g at the box's top left. */
  void paintObject(Graphics g, ObjectBox box);
}
