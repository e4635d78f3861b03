package ice.pilots.html4;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Paints an IMG: the image at src, resolved against the document's base URL, or its alt text
 * in a frame when the image can't be had.
 */
class ImageObjectPainter implements ObjectPainter {

  private DElement element;
  private Image image;
  /** The IMG's style: the font of the alt text. */
  private CSSAttribs css;

  ImageObjectPainter(DElement element, CSSLayout cssLayout, CSSAttribs css) {
    this.element = element;
    this.css = css;
    String src = element.getAttribute(102);
    // Without src there is no image, and the alt text shows instead.
    if (src != null) image = cssLayout.loadImage(src);
  }

  Image getImage() {
    return image;
  }

  /**
   * The image's size; without it, the size of the alt text in its frame.
   */
  public Dimension getPreferredSize() {
    // Sizes come from the image as it is loaded now; a size that is not yet known is -1.
    if (image != null) return new Dimension(image.getWidth(null), image.getHeight(null));
    String alt = element.getAttribute(8);
    if (alt == null || alt.length() == 0) return new Dimension(24, 24);
    FontMetrics fm = css.getFontMetrics();
    // The extra 4 and 2 px leave room for the frame and the text's offset from it.
    return new Dimension(fm.stringWidth(alt) + 4, fm.getHeight() + 2);
  }

  public void paintObject(Graphics g, ObjectBox box) {
    if (image != null) {
      g.drawImage(image, 0, 0, box.width, box.height, null);
      return;
    }
    g.setColor(Color.gray);
    g.drawRect(0, 0, box.width - 1, box.height - 1);
    String alt = element.getAttribute(8);
    if (alt != null) {
      // A clipped copy keeps the alt text inside the box and leaves the font and color of g
      // unchanged.
      Graphics g2 = g.create(0, 0, box.width, box.height);
      g2.setFont(box.css.getFont());
      g2.setColor(box.css.color);
      g2.drawString(alt, 2, g2.getFontMetrics().getAscent() + 1);
      g2.dispose();
    }
  }
}
