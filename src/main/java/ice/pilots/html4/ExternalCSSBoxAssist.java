package ice.pilots.html4;

import java.awt.Graphics;

/**
 * An extension loaded from the setting ice.pilots.html4.GraphicExtension; boxes call it as
 * they paint.
 */
public interface ExternalCSSBoxAssist {

  /**
   * Called while a text box paints, with the size of its content.
   */
  void addonTextProcessing(Graphics g, TextBox textBox, int contentWidth, int contentHeight,
                           int startingOffset);

  void addonImageProcessing(Graphics g, ObjectBox objectBox);

  void addonAnchorProcessing(Graphics g, CSSBox anchorBox);
}
