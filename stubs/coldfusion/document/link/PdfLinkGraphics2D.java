package coldfusion.document.link;

import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfGraphics2D;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Stand-in for the PDF-writing host's graphics, on OpenPDF. Painting goes to
 * PdfGraphics2D; addLink writes link annotations and named destinations on the
 * current page of the document the content byte belongs to.
 */
public class PdfLinkGraphics2D extends PdfGraphics2D implements G2DLink {

    private PdfContentByte linkCb;
    private float pageHeight;
    // shared with the children made by create()
    private Vector altTexts;  // Object[]{Object image or shape, String alt}

    /**
     * Paints on cb over a page width x height; (0,0) is the top left corner
     * as in PdfGraphics2D. Text is drawn as the shapes of its AWT glyphs, so it has the
     * widths the layout measured.
     */
    public PdfLinkGraphics2D(PdfContentByte cb, float width, float height) {
        super(cb, width, height, null, true, false, 0.95f);
        setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        linkCb = cb;
        pageHeight = height;
        altTexts = new Vector();
    }

    protected PdfLinkGraphics2D(PdfLinkGraphics2D parent) {
        super(parent);
        linkCb = parent.linkCb;
        pageHeight = parent.pageHeight;
        altTexts = parent.altTexts;
    }

    // so that g.create() is a G2DLink too
    protected PdfGraphics2D createChild() {
        return new PdfLinkGraphics2D(this);
    }

    /** The alt texts added so far: Object[]{Object image or shape, String alt}. */
    public Vector getAltTexts() {
        return altTexts;
    }

    public void addLink(String target, int type, AffineTransform at, Rectangle r) {
        addLink(target, type, at, (Shape)r);
    }

    public void addLink(String target, int type, AffineTransform at, Shape s) {
        if (target == null || s == null) return;
        Rectangle2D pr = toPage(at, s);

        float llx = (float)pr.getMinX();
        float lly = (float)pr.getMinY();
        float urx = (float)pr.getMaxX();
        float ury = (float)pr.getMaxY();
        switch (type) {
        case 0:
            linkCb.setAction(new PdfAction(target), llx, lly, urx, ury);
            break;
        case 1:
            // the first place given for a name wins
            linkCb.localDestination(target,
                new PdfDestination(PdfDestination.XYZ, llx, ury, 0));
            break;
        case 2:
            int hash = target.indexOf('#');
            String name = hash == -1 ? target : target.substring(hash + 1);
            if (name.length() > 0)
                linkCb.localGoto(name, llx, lly, urx, ury);
            break;
        default:
            break;
        }
    }

    public void addAltText(Image img, String alt) {
        altTexts.addElement(new Object[] {img, alt});
    }

    public void addAltText(Shape s, String alt) {
        altTexts.addElement(new Object[] {s, alt});
    }

    /**
     * Bounds of s under getTransform() * at, with y turned up from the
     * bottom of the page.
     */
    private Rectangle2D toPage(AffineTransform at, Shape s) {
        AffineTransform t = getTransform();
        if (at != null)
            t.concatenate(at);
        Rectangle2D b = t.createTransformedShape(s).getBounds2D();
        return new Rectangle2D.Double(b.getX(), pageHeight - b.getMaxY(),
                                      b.getWidth(), b.getHeight());
    }
}
