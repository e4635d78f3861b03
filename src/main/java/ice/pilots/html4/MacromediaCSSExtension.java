/*
 * Registers link regions and alternative text on a G2DLink graphics context as the CSS layout
 * paints text, image and anchor boxes. The text and image hooks return at once unless the Graphics
 * is a G2DLink. For a painted box, each ancestor element with a non-empty attribute 50 gets a
 * link, and the nearest DAnchorElement ancestor supplies a target from attribute 46 or 63. Link
 * types are the indexes 0, 1 and 2 into linkTypes. Images without an anchor ancestor fall back to
 * their usemap, whose areas become rectangle or ellipse link shapes scaled by the layout zoom and
 * the declared image size.
 */
package ice.pilots.html4;

import coldfusion.document.link.G2DLink;

import ice.debug.Debug;
import ice.util.alg.CharKit;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLCollection;

/**
 * Adds some Macromedia-specific PDF link processing
 */
public class MacromediaCSSExtension
    implements ExternalCSSBoxAssist {

    /**
     * Labels for trace output, indexed by the link type passed to addLink: getTypeFromTarget
     * yields 0 or 2, and targets taken from attribute 63 keep the default 1.
     */
    public static final String[] linkTypes = {"External Link",
                                          "Internal reference Anchor",
                                          "Internal reference target"};

    public MacromediaCSSExtension() {}
    

    /**
     * Builds a content-sized rectangle at the origin and registers the ancestor id links and the
     * anchor link. Both are placed after shifting the graphics right by startingOffset, and the
     * shift is undone before returning.
     */
    public void addonTextProcessing(Graphics g,
                                    TextBox      textBox,
                                    int contentWidth, 
                                    int contentHeight,
                                    int startingOffset ) {
        if ((!(g instanceof G2DLink))) return;
            
        //construct shape from content size
        Rectangle  rt  = new Rectangle();
        rt.width  = contentWidth;
        rt.height = contentHeight;
        
        DNode node = getAnchorParent(textBox);
        
        // The translation is paired with the one at the end, so any early return between them
        // would leave the graphics shifted.
        if (startingOffset != 0)
            g.translate(startingOffset, 0);
            
        handleNodeParentIdLinks((G2DLink)g, textBox.parentBox.element, rt);
        
        if (node != null) {
            DAnchorElement aNode = (DAnchorElement)node;
            String target = aNode.getAttribute(46);
            // Type 1 stays only when attribute 46 is absent and attribute 63 supplies the target.
            // An attribute-46 target is classified by getTypeFromTarget as 0 or 2.
            int linkType = 1;
            if (target == null) {
                target = aNode.getAttribute(63);
            } else {
                linkType = getTypeFromTarget(textBox, target);
            }
        
            if (target != null) {
                Debug.trace("Text Anchor found:\"" + target + "\",\n    type = " + linkType +
                ", [" + linkTypes[linkType] + "]");
            
                addLinkToContext(textBox, g, linkType, target, rt);
            }
        }
        
        if (startingOffset != 0)
            g.translate(-startingOffset, 0);
    }


    /**
     * Walks from the given element up through every parent and adds a type-1 link named by each
     * non-empty attribute 50, all sharing one identity transform and rectangle. Non-element nodes
     * are skipped but still climbed through.
     */
    private void handleNodeParentIdLinks(G2DLink g, DNode node, Rectangle rt) {
        AffineTransform at = new AffineTransform();
        while (node != null) {
            if (node instanceof DElement) {
                DElement el = (DElement)node;
                String id = el.getAttribute(50);
                if (id != null && !"".equalsIgnoreCase(id))
                    g.addLink(id, 1, at, rt);
            }
            node = node.parent;
            
        }
        
    }
    
    /**
     * Records the image's alt text (empty when absent) only if the painter has loaded an image. It
     * then adds ancestor id links over the image's bounding size, followed by either the anchor
     * link or, with no anchor ancestor, the usemap areas.
     */
    public void addonImageProcessing(Graphics g, ObjectBox objectBox) {
        
        if ((!(g instanceof G2DLink))) return;
        
        G2DLink pdfG = (G2DLink)g;
        Object painter = objectBox.getObjectPainter();
        if (!(painter instanceof ImageObjectPainter)) return;
        
        ImageObjectPainter iop = (ImageObjectPainter)painter;
        Image image = iop.getImage();
        
        String altText = ((DElement)objectBox.parentBox.element).getAttribute(8);
        if (image != null) {
            Debug.trace(" Image Alt Text found: [" + 
                                (altText == null ? "" : altText) + "]"); 
            pdfG.addAltText(image, (altText == null ? "" : altText));
        }
        
        //find potential ancestral anchor node
        DNode node = getAnchorParent(objectBox);
        
        
        Rectangle  rt  = new Rectangle();

        objectBox.findBoundingBox(rt);
        rt.x = 0; rt.y = 0;  // the graphics is already moved to the image
        handleNodeParentIdLinks(pdfG, objectBox.parentBox.element, rt);
        
        
        if (node == null) {
        
            // Image-map areas are handled only when no anchor encloses the image and the image is
            // available, because the scale computation needs its natural width and height.
            node = objectBox.getUsemap();
            
            if (node != null && image != null)
                handleUsemap((DMapElement)node, objectBox, pdfG, image);
            return;
            
        }
        
        //hook upGoto
        DAnchorElement aNode = (DAnchorElement)node;
        String target = aNode.getAttribute(46);
        int linkType = 1;
        if (target == null) {
            target = aNode.getAttribute(63);
        } else {
            linkType = getTypeFromTarget(objectBox, target);
        }
        
        if (target != null) {
            Debug.trace("Image Anchor found:\"" + 
                "\", ALT=\"" + altText + "\", text = " + target + "\",\n    type = " + linkType +
                ", [" + linkTypes[linkType] + "]");
            
            addLinkToContext(objectBox, g, linkType, target, rt);
        }
            
    }

    /**
     * Covers anchors that paint no text or image descendant, for example an empty named anchor. It
     * uses attribute 63, then attribute 50, as target, always with type 1 and an empty rectangle,
     * so the link marks a point at the current transform.
     */
    public void addonAnchorProcessing(Graphics g, CSSBox anchorBox) {
        DNode anchorNode = anchorBox.getDomNode();
        if (!(anchorNode instanceof DAnchorElement)) return;
        
        DAnchorElement aNode = (DAnchorElement)anchorNode;
        //check if it has children (text or image).  That will hook up the link
        //via the appropriate TextBox or ImageBox, so we don't do it here
        if (hasTextOrImageChild(anchorBox)) return;
        
        String target;
        int linkType = 1;
        target = aNode.getAttribute(63);
        if (target == null) target = aNode.getAttribute(50);
        if (target == null) return;
        
        Rectangle  rt  = new Rectangle();
        
        AffineTransform at = ((Graphics2D)g).getTransform();
        if (Debug.trace) System.out.println("  new empty anchor block: " + 
                 target + " transform: " + at);
        addLinkToContext(anchorBox, g, linkType, target, rt);

    }
    
    /**
     * Depth-first search over all descendants, not only direct children. It returns true as soon
     * as any TextBox or ObjectBox is found at any depth.
     */
    private boolean hasTextOrImageChild(CSSBox box) {
        CSSBox child = box.getFirstChild();
        for (; child != null; child = child.next) {
            if (child instanceof TextBox || child instanceof ObjectBox) 
                return true;
            if (hasTextOrImageChild(child)) 
                return true;
        }
        return false;
    }
    
    /**
     * Climbs from the box's element, not from the box itself, and returns null when no
     * DAnchorElement ancestor exists.
     */
    private DNode getAnchorParent(CSSBox box) {
        //get the parent (recursively) of the node that is an anchor
        DNode node = box.parentBox.element;
        
        //find out if there is an anchor parent
        while ((node != null) && (!(node instanceof DAnchorElement))) 
            node = node.parent;
        
        return node;
    }
    
    
    /**
     * Moves the rectangle to the origin because the link is added with an identity transform, so
     * its position comes from the graphics' current transform. Only type-0 targets without a ':'
     * are resolved against the document, so "page.html" becomes absolute while a scheme-qualified
     * target is left unchanged.
     */
    private void addLinkToContext(CSSBox box, Graphics g, int linkType, String target, Rectangle rt) {
        rt.x = 0; 
        rt.y = 0;
        
        AffineTransform at2 = new AffineTransform();
        
        //resolve relative external links against the document
        if (target.indexOf(':') == -1 && linkType == 0) {
            
            target = box.cssLayout.doc.resolveUrl(target);
        }
        
        if (Debug.trace) System.out.println("    Shape:" + rt + ", Gtransform: " + 
                ((Graphics2D)g).getTransform() + ", target: " + target + "\n");
        ((G2DLink)g).addLink(target, linkType, at2, rt);
    
    }
    
    /**
     * Converts each area with an href into a link plus alt text. Every area is positioned by
     * translating the graphics, then the transform saved on entry is restored. Areas are processed
     * from last to first.
     */
    private void handleUsemap(DMapElement map, ObjectBox box, G2DLink g, Image img) {
        
        HTMLCollection areas = map.getAreas();
        Graphics2D orig = (Graphics2D)g;
        AffineTransform identity = new AffineTransform();
        AffineTransform save = (AffineTransform)orig.getTransform().clone();    
        Rectangle rt = new Rectangle();
        box.findBoundingBox(rt);

        
        
        // The zoom is treated as fixed point with 256 meaning 1.0. It is then multiplied by the
        // declared size over the natural size, so zoom 256, attribute 119 = 200 and a natural
        // width of 100 give xScale 2.
        float xScale = (float)Math.abs(box.cssLayout.zoom)/256;
        float yScale = (float)Math.abs(box.cssLayout.zoom)/256;
        if (Debug.trace) System.out.println("MAP Found (A): CSSScale = " + xScale);

        int height = img.getHeight(null);
        int width = img.getWidth(null);
        
        int boxWidth = width;
        int boxHeight = height;
        
        String temp = ((DElement)box.parentBox.element).
                        getAttribute(119);
                        
        if (temp != null) boxWidth = CSSUtil.parseInt(temp, width);
        
        temp = ((DElement)box.parentBox.element).
                        getAttribute(45);
                        
        if (temp != null) boxHeight = CSSUtil.parseInt(temp, height);
        
        xScale *= (float)boxWidth/(float)width;
        yScale *= (float)boxHeight/(float)height;
                        
        if (Debug.trace) System.out.println("MAP Found: " + map.getName() +
                        ", scaleX: " + xScale + ", scaleY: " + yScale);        
        
        String alt, shape, target;
        Shape    areaShape  = null;
        DAreaElement area;
        
        // Without a shape attribute, the shape is inferred from the coordinate count: 4 gives
        // rect, 3 gives circle and more than 4 gives poly. Fewer than 3 coordinates stops the
        // whole loop.
        for (int idx = areas.getLength()-1; idx >= 0; --idx) {
            area = (DAreaElement)areas.item(idx);
            alt       = area.getAlt();
            int[] coords    = coordsToInts(area.getCoords(), xScale, yScale);
            target    = area.getHref();
            if (target == null) continue;
            int linkType = getTypeFromTarget(box, target);
                
            shape  = area.getShape();
            
            if (shape == null) {
                if (coords.length == 4)
                    shape = "rect";
                else if (coords.length == 3)
                    shape = "circle";
                else if (coords.length > 4)
                    shape = "poly";
                else
                    return;
            }
            
            shape  = CharKit.toLowerCase(shape);            
            
            // Substring matching lets values such as "rectangle" or "circ" match too. Matching
            // happens after lowercasing.
            if        (shape.indexOf("rect") != -1) {
                //********RECTANGLE****************************************************
                if (coords.length != 4) continue;
                // Area coordinates are left, top, right, bottom. The shape keeps only the size,
                // and the translation supplies the position.
                areaShape = new Rectangle(0,0, coords[2]-coords[0], coords[3]-coords[1]);
                orig.translate(coords[0], coords[1]);
                g.addLink(target, linkType, identity, areaShape);
                g.addAltText(areaShape, alt);                               
                
            } else if (shape.indexOf("circ") != -1) {
                //********CIRCLE****************************************************
                if (coords.length != 3) continue;
                // Coordinates are centre x, centre y and radius. For 50,40,10 the graphics moves
                // to 40,30 and the ellipse is 20 by 20.
                areaShape = new Ellipse2D.Float(0,0, 2*coords[2], 2*coords[2]);
                orig.translate(coords[0]-coords[2], coords[1]-coords[2]);
                g.addLink(target, linkType, identity, areaShape);
                g.addAltText(areaShape, alt);                               

            } else if (shape.indexOf("poly") != -1) {
                //********POLY****************************************************
                if (coords.length < 6) continue;
                // A polygon is reduced to its bounding rectangle. The loop reads x at even indexes
                // and, through the extra increment, y at odd ones, so points (0,0),(30,10),(10,40)
                // give a box at 0,0 of 30 by 40.
                int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                for (int cdx = 0; cdx + 1 < coords.length; cdx++) {
                    if (coords[cdx] < minX)
                        minX = coords[cdx];
                    if (coords[cdx] > maxX)
                        maxX = coords[cdx];
                        
                    if (coords[++cdx] < minY)
                        minY = coords[cdx];
                    if (coords[cdx] > maxY)
                        maxY = coords[cdx];
                }
                
                Rectangle r = new Rectangle();
                r.x = 0;
                r.y = 0;
                r.width = maxX - minX;
                r.height = maxY - minY;
                areaShape = r;
                
               orig.translate(minX, minY);
               g.addLink(target, linkType, identity, areaShape);
               g.addAltText(areaShape, alt);                               
               
            } else {
                Debug.p("Unsupported Shape type in Map: " + shape);
                return;
            }

            if (Debug.trace) {
                System.out.println("    Map : " + shape + ", Target: " + target +
                     ", ALT TEXT: " + alt);
                System.out.println("    Shape: " + areaShape + ", AffineXform: " + 
                          orig.getTransform() + "\n");
            }
            orig.setTransform(save);  //restore the transform once the link is added
        }
    
    }
    
    /**
     * Splits on commas and scales each value, using xScale at even positions and yScale at odd
     * ones. "10,20" with scales 0.5 and 2 gives [5, 40]. Tokens that fail to parse become 0, and a
     * null string gives an empty array.
     */
    private int[] coordsToInts(String coords, float xScale, float yScale) {
        
        if (coords == null) return new int[0];
        StringTokenizer st = new StringTokenizer(coords, ",");
        ArrayList stringCoords = new ArrayList();
        int returnVal[];
        while (st.hasMoreTokens()) stringCoords.add(st.nextToken());
        
        returnVal = new int[stringCoords.size()];
        
        String item;
        for (int idx = 0; idx < stringCoords.size(); idx++) {
            try {
                item = (String)stringCoords.get(idx);
                returnVal[idx] = java.lang.Math.round(Integer.parseInt(item.trim()) *
                                                      (idx % 2 == 0 ? xScale : yScale));
            } catch(java.lang.NumberFormatException nfe) {
                 
                 returnVal[idx]   = 0;
            }
        }
        return returnVal;
    
    }
    
    /**
     * Returns 2 only for a target with a '#' whose resolved URL matches the document base URL in
     * host, path and protocol (ignoring case) and in port. Every other case, including a malformed
     * URL, returns 0.
     */
    private int getTypeFromTarget(CSSBox box, String target) {
        //returns 2 for an anchor in the current document, else 0
        int hashIndex = target.indexOf("#");
        
        
        if (hashIndex == -1) return 0;  //no hash # sign present.  cross-document link
        
        //resolve relative targets against the document
        if (target.indexOf(':') == -1)
            target = box.cssLayout.doc.resolveUrl(target);

        URL currentUrl = box.cssLayout.doc.getBaseURL();
        URL url = null;
        
        try {
            url = new URL(target);
            if (!url.getHost().equalsIgnoreCase(currentUrl.getHost()))
                return 0;
            if (!url.getPath().equalsIgnoreCase(currentUrl.getPath()))
                return 0;
            if (!url.getProtocol().equalsIgnoreCase(currentUrl.getProtocol()))
                return 0;
            if (url.getPort() == currentUrl.getPort()) 
                return 2;
        } catch (MalformedURLException mfe) {
            return 0;
        }

        return 0;
    
    }
        

}
