package coldfusion.document.link;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Stand-in for the link interface of a PDF-writing host that can't be had here.
 * A graphics context that implements it takes link regions and alt texts along
 * with what is painted on it.
 */
public interface G2DLink {

    /**
     * Adds a link over r, placed by at and the graphics' own transform.
     * type 0: external link to target, 1: named destination target,
     * 2: goto to the destination after the '#' of target.
     */
    void addLink(String target, int type, AffineTransform at, Rectangle r);

    /** Same as above for any shape; its bounds are used. */
    void addLink(String target, int type, AffineTransform at, Shape s);

    /** Keeps the alt text of an image. */
    void addAltText(Image img, String alt);

    /** Keeps the alt text of a shape (e.g. an image map area). */
    void addAltText(Shape s, String alt);
}
