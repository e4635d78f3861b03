package ice.pilots.html4;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Small helpers of the CSS code: colours and numbers of HTML attributes.
 */
class CSSUtil {

    // the 16 HTML colour names
    private static final Hashtable colors = new Hashtable();

    static {
        colors.put("black", new Color(0x000000));
        colors.put("silver", new Color(0xc0c0c0));
        colors.put("gray", new Color(0x808080));
        colors.put("white", new Color(0xffffff));
        colors.put("maroon", new Color(0x800000));
        colors.put("red", new Color(0xff0000));
        colors.put("purple", new Color(0x800080));
        colors.put("fuchsia", new Color(0xff00ff));
        colors.put("green", new Color(0x008000));
        colors.put("lime", new Color(0x00ff00));
        colors.put("olive", new Color(0x808000));
        colors.put("yellow", new Color(0xffff00));
        colors.put("navy", new Color(0x000080));
        colors.put("blue", new Color(0x0000ff));
        colors.put("teal", new Color(0x008080));
        colors.put("aqua", new Color(0x00ffff));
    }

    /** "#rrggbb" of a Color, else the object's text */
    static String colorToString(Object o) {
        if (o instanceof Color) {
            // Masks off alpha and pads to six digits: blue gives "ff", then "#0000ff".
            String s = Integer.toHexString(((Color) o).getRGB() & 0xffffff);
            while (s.length() < 6) s = "0" + s;
            return "#" + s;
        }
        return String.valueOf(o);
    }

    /**
     * A colour from a name, #rgb, #rrggbb or rgb(r, g, b) (numbers or percentages);
     * null when s is none of these.
     */
    static Color parseColor(String s) {
        s = s.trim();
        int n = s.length();
        if (n == 0) return null;
        if (s.charAt(0) == '#') {
            // At most seven hex digits, so the value fits in an int.
            int v = parseHex(s, 1, n);
            if (v < 0) return null;
            // Only three or six digits make a colour; "#12345" gives null.
            if (n == 7) return new Color(v);
            if (n == 4) {
                int r = (v >> 8) & 0xf, g = (v >> 4) & 0xf, b = v & 0xf;
                // Each digit is doubled: #f80 gives (255, 136, 0).
                return new Color(r * 17, g * 17, b * 17);
            }
            return null;
        }
        String low = s.toLowerCase();
        if (low.startsWith("rgb(") && low.endsWith(")")) {
            // n is the trimmed length, so the closing ')' is cut off.
            String[] p = low.substring(4, n - 1).split(",");
            if (p.length != 3) return null;
            int[] c = new int[3];
            for (int i = 0; i < 3; i++) {
                String x = p[i].trim();
                boolean pct = x.endsWith("%");
                if (pct) x = x.substring(0, x.length() - 1).trim();
                float f;
                try {
                    f = Float.parseFloat(x);
                } catch (NumberFormatException e) {
                    return null;
                }
                // 50% gives 127.5, which rounds to 128.
                if (pct) f = f * 255 / 100;
                // Values outside 0..255 are clamped, not rejected.
                c[i] = Math.max(0, Math.min(255, Math.round(f)));
            }
            return new Color(c[0], c[1], c[2]);
        }
        // Looked up after lower-casing, so "Red" works; unknown names give null.
        return (Color) colors.get(low);
    }

    /** the hex number in s[from, to), -1 if it has a non hex digit or is empty */
    private static int parseHex(String s, int from, int to) {
        if (from >= to || to - from > 7) return -1;
        int v = 0;
        for (int i = from; i < to; i++) {
            int d = Character.digit(s.charAt(i), 16);
            if (d < 0) return -1;
            v = v * 16 + d;
        }
        return v;
    }

    /**
     * The number at the start of s (after white space, with an optional sign), so "50%"
     * gives 50 and "120px" 120; dflt when s is null or has no digits there.
     */
    static int parseInt(String s, int dflt) {
        if (s == null) return dflt;
        int n = s.length(), i = 0;
        while (i < n && s.charAt(i) <= ' ') i++;
        boolean neg = false;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            neg = s.charAt(i) == '-';
            i++;
        }
        int start = i;
        long v = 0;
        // Stops once v passes Integer.MAX_VALUE, so the long never overflows, and such input gives
        // dflt.
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9' && v <= Integer.MAX_VALUE) {
            v = v * 10 + (s.charAt(i) - '0');
            i++;
        }
        if (i == start || v > Integer.MAX_VALUE) return dflt;
        return neg ? (int) -v : (int) v;
    }

    /** true for an HTML length given as a percentage ("50%") */
    static boolean isPercentage(String s) {
        // Only the suffix is checked, so "abc%" counts.
        return s != null && s.trim().endsWith("%");
    }
}
