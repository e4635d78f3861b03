package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Caches fonts, their metrics and a width table of their first 256 chars.
 * Metrics come from the graphics of an image, so no display is needed.
 */
class FontCache {

    static final String DEFAULT_FAMILY = "Serif";

    private Hashtable fonts = new Hashtable();     // "family/style/size" -> Font
    private Hashtable metrics = new Hashtable();   // Font -> FontMetrics
    private Hashtable widths = new Hashtable();    // Font -> int[256]
    private Hashtable families = new Hashtable();  // css family list -> java family
    private Hashtable installed;                   // lower case family -> family
    private Graphics graphics;

    FontCache() {
        graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
    }

    /** style is a Font style (PLAIN, BOLD, ITALIC), size in px */
    synchronized Font getFont(String family, int style, int size) {
        // The key for bold 12 px Serif is "Serif/1/12", since Font.BOLD is 1.
        String key = family + '/' + style + '/' + size;
        Font f = (Font) fonts.get(key);
        if (f == null) {
            f = new Font(family, style, size);
            fonts.put(key, f);
        }
        return f;
    }

    synchronized FontMetrics getFontMetrics(Font f) {
        FontMetrics fm = (FontMetrics) metrics.get(f);
        if (fm == null) {
            fm = graphics.getFontMetrics(f);
            metrics.put(f, fm);
        }
        return fm;
    }

    /** the advance widths of chars 0 to 255 */
    synchronized int[] getCharWidths(Font f) {
        int[] w = (int[]) widths.get(f);
        if (w == null) {
            FontMetrics fm = getFontMetrics(f);
            w = new int[256];
            // Only chars 0 to 255 are in the table; other chars need the metrics.
            for (int i = 0; i < 256; i++) w[i] = fm.charWidth((char) i);
            widths.put(f, w);
        }
        return w;
    }

    /**
     * The java family for a CSS font-family list: the first installed family of the list,
     * or a generic one mapped to a logical font; DEFAULT_FAMILY if none fits.
     */
    synchronized String getFamily(String list) {
        String fam = (String) families.get(list);
        if (fam != null) return fam;
        StringTokenizer st = new StringTokenizer(list, ",");
        // Tries the names left to right and stops at the first one that maps.
        while (fam == null && st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            int n = name.length();
            // Strips one matching pair of quotes, so 'Times New Roman' becomes Times New Roman.
            if (n >= 2 && (name.charAt(0) == '"' || name.charAt(0) == '\'')
                    && name.charAt(n - 1) == name.charAt(0))
                name = name.substring(1, n - 1).trim();
            String low = name.toLowerCase();
            if (low.equals("serif")) fam = "Serif";
            else if (low.equals("sans-serif")) fam = "SansSerif";
            else if (low.equals("monospace")) fam = "Monospaced";
            else if (low.equals("cursive") || low.equals("fantasy")) fam = "Dialog";
            else fam = (String) getInstalled().get(low);
        }
        if (fam == null) fam = DEFAULT_FAMILY;
        // Misses are cached too, as DEFAULT_FAMILY, so each list is resolved only once.
        families.put(list, fam);
        return fam;
    }

    private Hashtable getInstalled() {
        // The installed family names are read once, when first needed.
        if (installed == null) {
            installed = new Hashtable();
            String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames();
            for (int i = 0; i < names.length; i++)
                installed.put(names[i].toLowerCase(), names[i]);
        }
        return installed;
    }
}
