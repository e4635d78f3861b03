/*
 * Turns the text of one CSS declaration, given as offsets into a lexer buffer, into a linked chain
 * of CSSDecl. parseDeclaration looks up the property and dispatches on it. A longhand value goes
 * straight to parseValue. A shorthand is first cut into tokens by split and handed to a helper,
 * which collects one CSSDecl per longhand; link then chains them in that order. parseValue tries
 * the property's keyword set first, then a number with a unit through parseNumber and length, and
 * a colour last. The static blocks fill the keyword and property tables once, when the class
 * loads; every lookup afterwards only reads them.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keyword and property tables of the CSS code, and the parser that turns one declaration
 * into a chain of CSSDecl (shorthands become one CSSDecl per longhand).
 * <p>
 * CSSDecl.type: a keyword code (>= 0) or one of the value types below.
 */
class CSSLookup {

    // value types (CSSDecl.type below 0)
    static final int T_NUMBER = -1;   // Integer or Float, no unit
    /**
     * Value types are negative, so a CSSDecl.type can never be mistaken for a keyword code, which
     * is 0 or more; parseNumber picks T_NUMBER and the unit types from the text after the digits.
     */
    static final int T_COLOR = -2;    // java.awt.Color
    static final int T_STRING = -3;   // String
    static final int T_PERCENT = -4;
    static final int T_EM = -5;
    static final int T_EX = -6;
    static final int T_PX = -7;
    static final int T_IN = -8;
    static final int T_CM = -9;
    static final int T_MM = -10;
    static final int T_PT = -11;
    static final int T_PC = -12;
    static final int T_URL = -13;     // String, the url as written
    static final int T_LIST = -14;    // Vector (counters, content)

    // keyword codes
    static final int AUTO = 0;
    /**
     * Each keyword code is also its index in the keywords array, so every code must stay below
     * that array's size of 150; codes 76 to 100 and the other gaps have no entry.
     */
    static final int BLOCK = 1;
    static final int INLINE = 2;
    static final int LIST_ITEM = 3;
    static final int STATIC = 4;
    static final int RELATIVE = 5;
    static final int ABSOLUTE = 6;
    static final int NORMAL = 7;
    static final int NONE = 8;
    static final int SOLID = 9;
    static final int DASHED = 10;
    static final int DOTTED = 11;
    static final int DOUBLE = 12;
    static final int GROOVE = 13;
    static final int RIDGE = 14;
    static final int INSET = 15;
    static final int TOP = 16;
    static final int BOTTOM = 17;
    static final int OUTSET = 18;
    static final int HIDDEN = 19;
    static final int LEFT = 20;
    static final int RIGHT = 21;
    static final int CENTER = 22;
    static final int JUSTIFY = 23;
    static final int BOLD = 24;
    static final int BOLDER = 25;
    static final int LIGHTER = 26;
    static final int ITALIC = 27;
    static final int OBLIQUE = 28;
    static final int UNDERLINE = 29;
    static final int OVERLINE = 30;
    static final int LINE_THROUGH = 31;
    static final int LTR = 32;
    static final int RTL = 33;
    static final int VISIBLE = 34;
    static final int DISC = 35;
    static final int CIRCLE = 36;
    static final int SQUARE = 37;
    static final int DECIMAL = 38;
    static final int TRANSPARENT = 39;
    static final int PRE = 40;
    static final int NOWRAP = 41;
    static final int REPEAT = 42;
    static final int REPEAT_X = 43;
    static final int REPEAT_Y = 44;
    static final int NO_REPEAT = 45;
    static final int SCROLL = 46;
    static final int TABLE = 47;
    static final int TABLE_ROW_GROUP = 48;
    static final int TABLE_HEADER_GROUP = 49;
    static final int TABLE_FOOTER_GROUP = 50;
    static final int TABLE_ROW = 51;
    static final int TABLE_CELL = 52;
    static final int INLINE_BLOCK = 53;
    static final int TABLE_CAPTION = 54;
    static final int TABLE_COLUMN = 55;
    static final int TABLE_COLUMN_GROUP = 56;
    static final int INLINE_TABLE = 57;
    static final int THIN = 58;
    static final int MEDIUM = 59;
    static final int THICK = 60;
    static final int XX_SMALL = 61;
    static final int X_SMALL = 62;
    static final int SMALL = 63;
    static final int LARGE = 64;
    static final int X_LARGE = 65;
    static final int XX_LARGE = 66;
    static final int SMALLER = 67;
    static final int LARGER = 68;
    static final int INSIDE = 69;
    static final int OUTSIDE = 70;
    static final int COLLAPSE = 71;
    static final int INVERT = 72;
    static final int SMALL_CAPS = 73;
    static final int BLINK = 74;
    static final int CURRENTCOLOR = 75;
    static final int DECIMAL_LEADING_ZERO = 101;
    static final int LOWER_ROMAN = 102;
    static final int UPPER_ROMAN = 103;
    static final int LOWER_GREEK = 104;
    static final int LOWER_ALPHA = 105;
    static final int LOWER_LATIN = 106;
    static final int UPPER_ALPHA = 107;
    static final int UPPER_LATIN = 108;
    static final int FIXED = 126;
    static final int BASELINE = 140;
    static final int SUB = 141;
    static final int SUPER = 142;
    static final int TEXT_TOP = 143;
    static final int MIDDLE = 144;
    /**
     * No kw call registers this code, so getKeyword never returns it and getPropValue gives null
     * for it; parseValue stores a vertical-align percentage as a T_PERCENT length instead.
     */
    static final int VALIGN_PERCENT = 145;   // not a keyword: vertical_align of a percentage
    static final int TEXT_BOTTOM = 146;

    /**
     * Indexed by keyword code; the highest code registered here is 146, which fits the 150 slots.
     */
    private static final String[] keywords = new String[150];
    /**
     * Keys are lower-case names. getKeyword lowercases its argument before the lookup, so the
     * tables must hold only lower-case names for matching to ignore case.
     */
    private static final Hashtable keywordCodes = new Hashtable();

    /**
     * Registers a keyword in both directions, so getKeyword and getPropValue stay inverse to each
     * other for every registered code.
     */
    private static void kw(int code, String name) {
        keywords[code] = name;
        keywordCodes.put(name, new Integer(code));
    }

    static {
        // Runs once when the class loads, before any getKeyword call can see the table.
        kw(AUTO, "auto");
        kw(BLOCK, "block");
        kw(INLINE, "inline");
        kw(LIST_ITEM, "list-item");
        kw(STATIC, "static");
        kw(RELATIVE, "relative");
        kw(ABSOLUTE, "absolute");
        kw(NORMAL, "normal");
        kw(NONE, "none");
        kw(SOLID, "solid");
        kw(DASHED, "dashed");
        kw(DOTTED, "dotted");
        kw(DOUBLE, "double");
        kw(GROOVE, "groove");
        kw(RIDGE, "ridge");
        kw(INSET, "inset");
        kw(TOP, "top");
        kw(BOTTOM, "bottom");
        kw(OUTSET, "outset");
        kw(HIDDEN, "hidden");
        kw(LEFT, "left");
        kw(RIGHT, "right");
        kw(CENTER, "center");
        kw(JUSTIFY, "justify");
        kw(BOLD, "bold");
        kw(BOLDER, "bolder");
        kw(LIGHTER, "lighter");
        kw(ITALIC, "italic");
        kw(OBLIQUE, "oblique");
        kw(UNDERLINE, "underline");
        kw(OVERLINE, "overline");
        kw(LINE_THROUGH, "line-through");
        kw(LTR, "ltr");
        kw(RTL, "rtl");
        kw(VISIBLE, "visible");
        kw(DISC, "disc");
        kw(CIRCLE, "circle");
        kw(SQUARE, "square");
        kw(DECIMAL, "decimal");
        kw(TRANSPARENT, "transparent");
        kw(PRE, "pre");
        kw(NOWRAP, "nowrap");
        kw(REPEAT, "repeat");
        kw(REPEAT_X, "repeat-x");
        kw(REPEAT_Y, "repeat-y");
        kw(NO_REPEAT, "no-repeat");
        kw(SCROLL, "scroll");
        kw(TABLE, "table");
        kw(TABLE_ROW_GROUP, "table-row-group");
        kw(TABLE_HEADER_GROUP, "table-header-group");
        kw(TABLE_FOOTER_GROUP, "table-footer-group");
        kw(TABLE_ROW, "table-row");
        kw(TABLE_CELL, "table-cell");
        kw(INLINE_BLOCK, "inline-block");
        kw(TABLE_CAPTION, "table-caption");
        kw(TABLE_COLUMN, "table-column");
        kw(TABLE_COLUMN_GROUP, "table-column-group");
        kw(INLINE_TABLE, "inline-table");
        kw(THIN, "thin");
        kw(MEDIUM, "medium");
        kw(THICK, "thick");
        kw(XX_SMALL, "xx-small");
        kw(X_SMALL, "x-small");
        kw(SMALL, "small");
        kw(LARGE, "large");
        kw(X_LARGE, "x-large");
        kw(XX_LARGE, "xx-large");
        kw(SMALLER, "smaller");
        kw(LARGER, "larger");
        kw(INSIDE, "inside");
        kw(OUTSIDE, "outside");
        kw(COLLAPSE, "collapse");
        kw(INVERT, "invert");
        kw(SMALL_CAPS, "small-caps");
        kw(BLINK, "blink");
        kw(CURRENTCOLOR, "currentcolor");
        kw(DECIMAL_LEADING_ZERO, "decimal-leading-zero");
        kw(LOWER_ROMAN, "lower-roman");
        kw(UPPER_ROMAN, "upper-roman");
        kw(LOWER_GREEK, "lower-greek");
        kw(LOWER_ALPHA, "lower-alpha");
        kw(LOWER_LATIN, "lower-latin");
        kw(UPPER_ALPHA, "upper-alpha");
        kw(UPPER_LATIN, "upper-latin");
        kw(FIXED, "fixed");
        kw(BASELINE, "baseline");
        kw(SUB, "sub");
        kw(SUPER, "super");
        kw(TEXT_TOP, "text-top");
        kw(MIDDLE, "middle");
        kw(TEXT_BOTTOM, "text-bottom");
    }

    // property ids (CSSDecl.id); only longhands, shorthands expand into these
    static final int P_COLOR = 0;
    /**
     * Longhand ids equal their index in propNames. Each four-side group is consecutive in the
     * order top, right, bottom, left, so top id + side (0 to 3) names one side; parseBoxSides and
     * parseBorder rely on this.
     */
    static final int P_BACKGROUND_COLOR = 1;
    static final int P_BACKGROUND_IMAGE = 2;
    static final int P_BACKGROUND_REPEAT = 3;
    static final int P_BACKGROUND_POSITION_X = 4;
    static final int P_BACKGROUND_POSITION_Y = 5;
    static final int P_FONT_FAMILY = 6;
    static final int P_FONT_SIZE = 7;
    static final int P_FONT_WEIGHT = 8;
    static final int P_FONT_STYLE = 9;
    static final int P_LINE_HEIGHT = 10;
    static final int P_TEXT_ALIGN = 11;
    static final int P_TEXT_DECORATION = 12;
    static final int P_TEXT_INDENT = 13;
    static final int P_VERTICAL_ALIGN = 14;
    static final int P_WHITE_SPACE = 15;
    static final int P_DIRECTION = 16;
    static final int P_VISIBILITY = 17;
    static final int P_DISPLAY = 18;
    static final int P_POSITION = 19;
    static final int P_WIDTH = 20;
    static final int P_HEIGHT = 21;
    static final int P_MARGIN_TOP = 22;      // right 23, bottom 24, left 25
    static final int P_PADDING_TOP = 26;     // right 27, bottom 28, left 29
    static final int P_BORDER_TOP_WIDTH = 30; // right 31, bottom 32, left 33
    static final int P_BORDER_TOP_STYLE = 34; // right 35, bottom 36, left 37
    static final int P_BORDER_TOP_COLOR = 38; // right 39, bottom 40, left 41
    static final int P_BORDER_SPACING_X = 42;
    static final int P_BORDER_SPACING_Y = 43;
    static final int P_OUTLINE_WIDTH = 44;
    static final int P_OUTLINE_STYLE = 45;
    static final int P_OUTLINE_COLOR = 46;
    static final int P_LIST_STYLE_TYPE = 47;
    static final int P_COUNTER_RESET = 48;
    static final int P_COUNTER_INCREMENT = 49;
    static final int P_CONTENT = 50;

    /**
     * Must list the longhands in exactly the order of their P_ ids, because the static block maps
     * each name to its index. The 51 entries also make propNames.length the boundary that
     * parseDeclaration uses to tell longhands from shorthands.
     */
    private static final String[] propNames = {
        "color", "background-color", "background-image", "background-repeat",
        "background-position-x", "background-position-y",
        "font-family", "font-size", "font-weight", "font-style", "line-height",
        "text-align", "text-decoration", "text-indent", "vertical-align", "white-space",
        "direction", "visibility", "display", "position", "width", "height",
        "margin-top", "margin-right", "margin-bottom", "margin-left",
        "padding-top", "padding-right", "padding-bottom", "padding-left",
        "border-top-width", "border-right-width", "border-bottom-width", "border-left-width",
        "border-top-style", "border-right-style", "border-bottom-style", "border-left-style",
        "border-top-color", "border-right-color", "border-bottom-color", "border-left-color",
        "border-spacing-x", "border-spacing-y",
        "outline-width", "outline-style", "outline-color", "list-style-type",
        "counter-reset", "counter-increment", "content"
    };
    /**
     * Maps each lower-case property name to a longhand id (0 to 50) or to a shorthand id (100 and
     * up).
     */
    private static final Hashtable propIds = new Hashtable();

    // shorthand ids, never a CSSDecl.id
    private static final int S_MARGIN = 100;
    private static final int S_PADDING = 101;
    private static final int S_BORDER = 102;
    /**
     * The four side shorthands follow the same side order as the longhands, so parseDeclaration
     * passes id - S_BORDER_TOP to parseBorder as the side; border-left is 106, which gives side 3.
     */
    private static final int S_BORDER_TOP = 103;     // right 104, bottom 105, left 106
    private static final int S_BORDER_WIDTH = 107;
    private static final int S_BORDER_STYLE = 108;
    private static final int S_BORDER_COLOR = 109;
    private static final int S_FONT = 110;
    private static final int S_BACKGROUND = 111;
    private static final int S_LIST_STYLE = 112;
    private static final int S_OUTLINE = 113;
    private static final int S_BACKGROUND_POSITION = 114;
    private static final int S_BORDER_SPACING = 115;

    static {
        // Each longhand name maps to its own index, so any reordering of propNames changes the
        // ids.
        for (int i = 0; i < propNames.length; i++)
            propIds.put(propNames[i], new Integer(i));
        propIds.put("margin", new Integer(S_MARGIN));
        propIds.put("padding", new Integer(S_PADDING));
        propIds.put("border", new Integer(S_BORDER));
        propIds.put("border-top", new Integer(S_BORDER_TOP));
        // Side offsets 1, 2 and 3 give right, bottom and left, matching the longhand groups.
        propIds.put("border-right", new Integer(S_BORDER_TOP + 1));
        propIds.put("border-bottom", new Integer(S_BORDER_TOP + 2));
        propIds.put("border-left", new Integer(S_BORDER_TOP + 3));
        propIds.put("border-width", new Integer(S_BORDER_WIDTH));
        propIds.put("border-style", new Integer(S_BORDER_STYLE));
        propIds.put("border-color", new Integer(S_BORDER_COLOR));
        propIds.put("font", new Integer(S_FONT));
        propIds.put("background", new Integer(S_BACKGROUND));
        propIds.put("list-style", new Integer(S_LIST_STYLE));
        propIds.put("outline", new Integer(S_OUTLINE));
        propIds.put("background-position", new Integer(S_BACKGROUND_POSITION));
        propIds.put("border-spacing", new Integer(S_BORDER_SPACING));
    }

    // keyword sets of the keyword valued properties
    private static final int[] KW_DISPLAY = {BLOCK, INLINE, LIST_ITEM, NONE, TABLE,
        TABLE_ROW_GROUP, TABLE_HEADER_GROUP, TABLE_FOOTER_GROUP, TABLE_ROW, TABLE_CELL,
        INLINE_BLOCK, TABLE_CAPTION, TABLE_COLUMN, TABLE_COLUMN_GROUP, INLINE_TABLE};
    /**
     * Each KW_ set lists the keywords that parseValue accepts for its properties; a word outside
     * the set makes the value bad.
     */
    private static final int[] KW_POSITION = {STATIC, RELATIVE, ABSOLUTE, FIXED};
    private static final int[] KW_WHITE_SPACE = {NORMAL, PRE, NOWRAP};
    private static final int[] KW_TEXT_ALIGN = {LEFT, RIGHT, CENTER, JUSTIFY};
    private static final int[] KW_DIRECTION = {LTR, RTL};
    private static final int[] KW_VISIBILITY = {VISIBLE, HIDDEN, COLLAPSE};
    /**
     * Shared by the four border-style sides and outline-style.
     */
    private static final int[] KW_BORDER_STYLE = {NONE, HIDDEN, SOLID, DASHED, DOTTED,
        DOUBLE, GROOVE, RIDGE, INSET, OUTSET};
    private static final int[] KW_LIST_STYLE_TYPE = {NONE, DISC, CIRCLE, SQUARE, DECIMAL,
        DECIMAL_LEADING_ZERO, LOWER_ROMAN, UPPER_ROMAN, LOWER_GREEK, LOWER_ALPHA,
        LOWER_LATIN, UPPER_ALPHA, UPPER_LATIN};
    /**
     * TOP and BOTTOM also appear in KW_BG_Y; the two sets are checked for different properties, so
     * the overlap does no harm.
     */
    private static final int[] KW_VALIGN = {BASELINE, SUB, SUPER, TEXT_TOP, MIDDLE,
        TEXT_BOTTOM, TOP, BOTTOM};
    private static final int[] KW_REPEAT = {REPEAT, REPEAT_X, REPEAT_Y, NO_REPEAT};
    private static final int[] KW_FONT_STYLE = {NORMAL, ITALIC, OBLIQUE};
    /**
     * Holds only the keyword weights; parseValue checks numeric weights such as 700 separately.
     */
    private static final int[] KW_FONT_WEIGHT = {NORMAL, BOLD, BOLDER, LIGHTER};
    private static final int[] KW_FONT_SIZE = {XX_SMALL, X_SMALL, SMALL, MEDIUM, LARGE,
        X_LARGE, XX_LARGE, SMALLER, LARGER};
    private static final int[] KW_BORDER_WIDTH = {THIN, MEDIUM, THICK};
    /**
     * Used only when text-decoration is a single word; several words are combined into a bit mask
     * by parseDecoration.
     */
    private static final int[] KW_DECORATION = {NONE, UNDERLINE, OVERLINE, LINE_THROUGH, BLINK};
    private static final int[] KW_BG_X = {LEFT, CENTER, RIGHT};
    private static final int[] KW_BG_Y = {TOP, CENTER, BOTTOM};

    /** Property id of a longhand or shorthand name (lower case), -1 if unknown. */
    static int getPropId(String name) {
        // The name must already be lower case, since propIds holds only lower-case keys;
        // parseDeclaration lowercases it before calling.
        Integer i = (Integer) propIds.get(name);
        return i == null ? -1 : i.intValue();
    }

    /** Keyword code of a word (any case), -1 if it is no keyword. */
    static int getKeyword(String s) {
        // Lowercasing here makes "BOLD" and "bold" give the same code, 24.
        Integer i = (Integer) keywordCodes.get(s.toLowerCase());
        return i == null ? -1 : i.intValue();
    }

    /** The text of a keyword code. */
    static String getPropValue(int code) {
        // Negative value-type codes and the unused gaps between keyword codes (76, for example)
        // both give null.
        return (code >= 0 && code < keywords.length) ? keywords[code] : null;
    }

    private static boolean isIn(int kw, int[] set) {
        // A linear scan. getKeyword returns -1 for a word that is no keyword, and -1 is in no set,
        // so such a word never passes a keyword test.
        for (int i = 0; i < set.length; i++)
            if (set[i] == kw) return true;
        return false;
    }

    /**
     * Parses one declaration into a chain of CSSDecl, null for an unknown property or a
     * bad value. fc may be null.
     */
    static CSSDecl parseDeclaration(FontCache fc, char[] buf, int propOffset, int propLength,
                                    int valueOffset, int valueLength) {
        // Lowercasing makes property names match regardless of case; the value keeps its case
        // until getKeyword lowercases a copy of it.
        String name = new String(buf, propOffset, propLength).toLowerCase();
        String v = new String(buf, valueOffset, valueLength);
        // An unknown property is rejected before its value is looked at.
        int id = getPropId(name);
        if (id < 0) return null;
        // not trimmed: " " is a value; the lexer took the quotes off one wholly in quotes, as
        // "[" counter(c) "]": they go back
        char q = buf[valueOffset - 1];
        // Reading buf[valueOffset - 1] needs valueOffset of at least 1. Content is parsed before
        // trimming and before the empty check, so a value of a single space still reaches
        // parseContent.
        if (id == P_CONTENT) return parseContent(q == '"' || q == '\'' ? new String(buf, valueOffset - 1, valueLength + 2) : v);
        v = v.trim();
        // Every other property treats a blank value as bad.
        if (v.length() == 0) return null;
        // A longhand takes the whole trimmed value as one string, so a font-family such as Times
        // New Roman is not split at its spaces.
        if (id < propNames.length) return parseValue(id, v);

        // split yields at least one token here: the value was trimmed and is not empty, so its
        // first character is above a space.
        Vector t = split(v);
        Vector out = new Vector();
        switch (id) {
            case S_MARGIN:
                return parseBoxSides(P_MARGIN_TOP, t);
            case S_PADDING:
                return parseBoxSides(P_PADDING_TOP, t);
            case S_BORDER_WIDTH:
                return parseBoxSides(P_BORDER_TOP_WIDTH, t);
            case S_BORDER_STYLE:
                return parseBoxSides(P_BORDER_TOP_STYLE, t);
            case S_BORDER_COLOR:
                return parseBoxSides(P_BORDER_TOP_COLOR, t);
            // The same tokens are applied to each side in turn, giving twelve decls: width, style
            // and colour for top, then right, bottom and left. One bad token fails the whole
            // declaration.
            case S_BORDER:
                for (int side = 0; side < 4; side++)
                    if (!parseBorder(side, P_BORDER_TOP_WIDTH, P_BORDER_TOP_STYLE,
                            P_BORDER_TOP_COLOR, t, out)) return null;
                return link(out);
            case S_BORDER_TOP:
            case S_BORDER_TOP + 1:
            case S_BORDER_TOP + 2:
            case S_BORDER_TOP + 3:
                if (!parseBorder(id - S_BORDER_TOP, P_BORDER_TOP_WIDTH, P_BORDER_TOP_STYLE,
                        P_BORDER_TOP_COLOR, t, out)) return null;
                return link(out);
            case S_OUTLINE:
                if (!parseBorder(0, P_OUTLINE_WIDTH, P_OUTLINE_STYLE, P_OUTLINE_COLOR, t, out))
                    return null;
                return link(out);
            // A single value serves for both axes, because the first and the last index are then
            // both 0. For example, "2px 4px" gives x = 2px and y = 4px, and "3px" gives 3px for
            // both.
            case S_BORDER_SPACING: {
                if (t.size() > 2) return null;
                CSSDecl x = parseValue(P_BORDER_SPACING_X, (String) t.elementAt(0));
                CSSDecl y = parseValue(P_BORDER_SPACING_Y, (String) t.elementAt(t.size() - 1));
                if (x == null || y == null) return null;
                // The two decls are chained directly, x first, without link.
                x.next = y;
                return x;
            }
            case S_BACKGROUND_POSITION:
                if (!parseBgPosition(t, out)) return null;
                return link(out);
            case S_BACKGROUND:
                return parseBackground(t);
            case S_LIST_STYLE:
                return parseListStyle(t);
            case S_FONT:
                return parseFont(t);
        }
        return null;
    }

    /** Links the decls of v into one chain, null if v is empty. */
    private static CSSDecl link(Vector v) {
        // Walks from the end so each decl's next points at the one after it. The chain order
        // therefore equals the Vector order; any earlier next is overwritten, and an empty Vector
        // gives null.
        CSSDecl first = null;
        for (int i = v.size() - 1; i >= 0; i--) {
            CSSDecl d = (CSSDecl) v.elementAt(i);
            d.next = first;
            first = d;
        }
        return first;
    }

    /**
     * Splits a value at white space; quoted strings and parentheses stay in one piece.
     */
    static Vector split(String v) {
        // Every character at or below ' ' counts as white space, control characters included. For
        // example, `"a b" counter(x, " ")` gives two tokens.
        Vector t = new Vector();
        int n = v.length(), i = 0;
        while (i < n) {
            char c = v.charAt(i);
            if (c <= ' ') {
                i++;
                continue;
            }
            // depth counts open parentheses. A stray ')' drives depth below zero, and white space
            // still splits the text then, because the test is depth <= 0.
            int start = i, depth = 0;
            char quote = 0;
            while (i < n) {
                c = v.charAt(i);
                // An unclosed quote stays open to the end of the value, so the rest of the text
                // becomes part of the same token.
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') quote = c;
                else if (c == '(') depth++;
                else if (c == ')') depth--;
                else if (c <= ' ' && depth <= 0) break;
                i++;
            }
            t.addElement(v.substring(start, i));
        }
        return t;
    }

    /** margin, padding, border-width/style/color with 1 to 4 values (top right bottom left) */
    private static CSSDecl parseBoxSides(int topId, Vector t) {
        int n = t.size();
        // More than four values, or none, makes the declaration bad.
        if (n < 1 || n > 4) return null;
        // index of the value for top, right, bottom, left
        int[] idx;
        // idx[side] picks the token for that side. For example, "1px 2px 3px" (n = 3) gives top
        // 1px, right 2px, bottom 3px and left 2px, the right value reused.
        if (n == 1) idx = new int[]{0, 0, 0, 0};
        else if (n == 2) idx = new int[]{0, 1, 0, 1};
        else if (n == 3) idx = new int[]{0, 1, 2, 1};
        else idx = new int[]{0, 1, 2, 3};
        Vector out = new Vector();
        for (int side = 0; side < 4; side++) {
            // One bad token fails the whole shorthand, so no partial set of sides is produced.
            CSSDecl d = parseValue(topId + side, (String) t.elementAt(idx[side]));
            if (d == null) return null;
            out.addElement(d);
        }
        return link(out);
    }

    /**
     * border, border-side and outline: width, style and color in any order; a missing width
     * is medium, a missing style none, a missing color the text color.
     */
    private static boolean parseBorder(int side, int widthId, int styleId, int colorId,
                                       Vector t, Vector out) {
        // Tokens may come in any order.
        CSSDecl w = null, s = null, c = null;
        for (int i = 0; i < t.size(); i++) {
            String tok = (String) t.elementAt(i);
            CSSDecl d;
            // Each token is tried as width, then as style, then as colour, filling only empty
            // slots; a token that fits no empty slot fails. For example, "solid 1px red": solid is
            // no width, so it fills style; 1px fills width; red fills colour.
            if (w == null && (d = parseValue(widthId + side, tok)) != null) w = d;
            else if (s == null && (d = parseValue(styleId + side, tok)) != null) s = d;
            else if (c == null && (d = parseValue(colorId + side, tok)) != null) c = d;
            else return false;
        }
        // Missing parts get their initial values, so the shorthand always sets all three longhands
        // of the side and overrides any earlier value for them.
        if (w == null) w = new CSSDecl(widthId + side, MEDIUM, null);
        if (s == null) s = new CSSDecl(styleId + side, NONE, null);
        if (c == null) c = new CSSDecl(colorId + side, CURRENTCOLOR, null);
        out.addElement(w);
        out.addElement(s);
        out.addElement(c);
        return true;
    }

    /** one or two position values; keywords may come in either order */
    private static boolean parseBgPosition(Vector t, Vector out) {
        // Background-position here accepts one or two tokens.
        if (t.size() < 1 || t.size() > 2) return false;
        String x = (String) t.elementAt(0);
        // With one token the vertical position defaults to center.
        String y = t.size() == 2 ? (String) t.elementAt(1) : "center";
        int kx = getKeyword(x), ky = getKeyword(y);
        // A lone vertical keyword moves to y: "bottom" gives x = center and y = bottom.
        if (t.size() == 1 && (kx == TOP || kx == BOTTOM)) {
            y = x;
            x = "center";
        } else if (kx == TOP || kx == BOTTOM || ky == LEFT || ky == RIGHT) {
            // The tokens are swapped when the first is vertical or the second is horizontal, so
            // "top left" gives x = left and y = top, and "center left" gives x = left and y =
            // center. Two lengths keep their order: "10px 20%" gives x = 10px and y = 20%.
            String tmp = x;
            x = y;
            y = tmp;
        }
        CSSDecl dx = parseValue(P_BACKGROUND_POSITION_X, x);
        CSSDecl dy = parseValue(P_BACKGROUND_POSITION_Y, y);
        if (dx == null || dy == null) return false;
        out.addElement(dx);
        out.addElement(dy);
        return true;
    }

    private static CSSDecl parseBackground(Vector t) {
        // Each token fills the first empty slot it parses for: colour, then image, then repeat.
        // Whatever is left is collected as position tokens.
        CSSDecl color = null, image = null, repeat = null;
        Vector pos = new Vector();
        for (int i = 0; i < t.size(); i++) {
            String tok = (String) t.elementAt(i);
            int k = getKeyword(tok);
            CSSDecl d;
            // background-attachment has no longhand here, so these words are accepted and then
            // dropped.
            if (k == SCROLL || k == FIXED) continue;  // attachment is not kept
            if (color == null && (d = parseValue(P_BACKGROUND_COLOR, tok)) != null) color = d;
            else if (image == null && (d = parseValue(P_BACKGROUND_IMAGE, tok)) != null) image = d;
            else if (repeat == null && (d = parseValue(P_BACKGROUND_REPEAT, tok)) != null) repeat = d;
            else pos.addElement(tok);
        }
        Vector out = new Vector();
        // Every missing part is reset to its initial value (transparent, none, repeat, position 0%
        // 0%), so the shorthand overrides every background longhand set before it.
        out.addElement(color != null ? color : new CSSDecl(P_BACKGROUND_COLOR, TRANSPARENT, null));
        out.addElement(image != null ? image : new CSSDecl(P_BACKGROUND_IMAGE, NONE, null));
        out.addElement(repeat != null ? repeat : new CSSDecl(P_BACKGROUND_REPEAT, REPEAT, null));
        // Leftover tokens must form a valid one- or two-token position. A third leftover token, or
        // one that is not a position, fails the whole background declaration.
        if (pos.size() == 0) {
            out.addElement(new CSSDecl(P_BACKGROUND_POSITION_X, T_PERCENT, new Integer(0)));
            out.addElement(new CSSDecl(P_BACKGROUND_POSITION_Y, T_PERCENT, new Integer(0)));
        } else if (!parseBgPosition(pos, out)) return null;
        return link(out);
    }

    /** only the type is kept; position and image are skipped */
    private static CSSDecl parseListStyle(Vector t) {
        // none is only noted, not parsed as a type. The type is used only when no other type token
        // was given.
        CSSDecl type = null;
        boolean none = false;
        for (int i = 0; i < t.size(); i++) {
            String tok = (String) t.elementAt(i);
            int k = getKeyword(tok);
            // inside, outside and url(...) tokens are accepted and skipped. The first other token
            // must be a list-style-type keyword; a bad one, or a second type, returns null.
            if (k == NONE) none = true;
            else if (k == INSIDE || k == OUTSIDE || tok.toLowerCase().startsWith("url(")) ;
            else if (type == null && (type = parseValue(P_LIST_STYLE_TYPE, tok)) != null) ;
            else return null;
        }
        // The type defaults to disc, or to none when a none token was seen; for example, "none"
        // alone gives type none.
        if (type == null) type = new CSSDecl(P_LIST_STYLE_TYPE, none ? NONE : DISC, null);
        return type;
    }

    /** [style] [variant] [weight] size[/line-height] family */
    private static CSSDecl parseFont(Vector t) {
        CSSDecl style = null, weight = null, size = null, lh = null;
        // i is shared by the following steps: after the loop it indexes the size token, and then
        // the family tokens.
        int i = 0;
        for (; i < t.size(); i++) {
            String tok = (String) t.elementAt(i);
            int k = getKeyword(tok);
            CSSDecl d;
            if (k == NORMAL || k == SMALL_CAPS) continue;
            // normal and small-caps are skipped. Style and weight are each taken once, and the
            // first token that fills neither ends the prefix and is read as the size.
            if (style == null && (d = parseValue(P_FONT_STYLE, tok)) != null) style = d;
            else if (weight == null && (d = parseValue(P_FONT_WEIGHT, tok)) != null) weight = d;
            else break;
        }
        // A font shorthand without a size is bad.
        if (i >= t.size()) return null;
        String tok = (String) t.elementAt(i++);
        String lhs = null;
        // The forms "12px/1.5", "12px/ 1.5", "12px /1.5" and "12px / 1.5" all give size 12px and
        // line-height 1.5.
        int slash = tok.indexOf('/');
        if (slash >= 0) {
            lhs = tok.substring(slash + 1);
            tok = tok.substring(0, slash);
        }
        // The form "12px/" followed by a separate token: that token is the line-height.
        if (lhs != null && lhs.length() == 0 && i < t.size()) lhs = (String) t.elementAt(i++);
        else if (lhs == null && i < t.size() && ((String) t.elementAt(i)).startsWith("/")) {
            // A "/" that starts the next token begins the line-height; a bare "/" takes the token
            // after it.
            lhs = ((String) t.elementAt(i++)).substring(1);
            if (lhs.length() == 0 && i < t.size()) lhs = (String) t.elementAt(i++);
        }
        size = parseValue(P_FONT_SIZE, tok);
        if (size == null) return null;
        if (lhs != null && (lh = parseValue(P_LINE_HEIGHT, lhs)) == null) return null;
        // A family is required; "bold 12px" alone returns null.
        if (i >= t.size()) return null;
        // The remaining tokens are joined with single spaces and kept as written, quotes included.
        // For example, `12px "Times New Roman", serif` gives the family `"Times New Roman",
        // serif`.
        StringBuffer fam = new StringBuffer();
        for (; i < t.size(); i++) {
            if (fam.length() > 0) fam.append(' ');
            fam.append((String) t.elementAt(i));
        }
        Vector out = new Vector();
        // Style, weight and line-height left out are reset to normal, so the shorthand overrides
        // them as well.
        out.addElement(style != null ? style : new CSSDecl(P_FONT_STYLE, NORMAL, null));
        out.addElement(weight != null ? weight : new CSSDecl(P_FONT_WEIGHT, NORMAL, null));
        out.addElement(size);
        out.addElement(lh != null ? lh : new CSSDecl(P_LINE_HEIGHT, NORMAL, null));
        out.addElement(new CSSDecl(P_FONT_FAMILY, T_STRING, fam.toString()));
        return link(out);
    }

    /**
     * Parses a number with an optional unit: "12px", "1.5em", "50%", "0".
     * The value is an Integer when whole, else a Float.
     */
    static CSSDecl parseNumber(int id, String v) {
        // The number part is an optional sign, then digits with at most one '.'; everything after
        // it is the unit.
        int n = v.length(), i = 0;
        if (i < n && (v.charAt(i) == '-' || v.charAt(i) == '+')) i++;
        int ds = i;
        boolean dot = false;
        while (i < n) {
            char c = v.charAt(i);
            // A second '.' ends the number, and the rest goes to the unit, which then fails:
            // "1.2.3" gives unit ".3" and returns null.
            if (c >= '0' && c <= '9') i++;
            else if (c == '.' && !dot) {
                dot = true;
                i++;
            } else break;
        }
        // Rejects text without digits: "px", "." and "-." all return null. ".5" and "5." pass,
        // since their digits span more than the dot.
        if (i == ds || (dot && i == ds + 1)) return null;
        float f;
        try {
            f = Float.parseFloat(v.substring(0, i));
        } catch (NumberFormatException e) {
            return null;
        }
        // A unit is matched without regard to case, and any other text fails. For example, "12 px"
        // as a whole longhand value leaves the unit " px", which returns null.
        String unit = v.substring(i).toLowerCase();
        int type;
        if (unit.length() == 0) type = T_NUMBER;
        else if (unit.equals("px")) type = T_PX;
        else if (unit.equals("%")) type = T_PERCENT;
        else if (unit.equals("em")) type = T_EM;
        else if (unit.equals("ex")) type = T_EX;
        else if (unit.equals("pt")) type = T_PT;
        else if (unit.equals("pc")) type = T_PC;
        else if (unit.equals("in")) type = T_IN;
        else if (unit.equals("cm")) type = T_CM;
        else if (unit.equals("mm")) type = T_MM;
        else return null;
        Object val;
        // A whole value is stored as an Integer even when written with a fraction: "2.0em" gives
        // Integer 2 with type T_EM, while "1.5em" gives a Float.
        if (f == (int) f) val = new Integer((int) f);
        else val = new Float(f);
        return new CSSDecl(id, type, val);
    }

    /** a length (or a number) with the allowed sign and percentage */
    private static CSSDecl length(int id, String v, boolean percent, boolean negative) {
        // parseNumber also accepts a bare number, so every length property below takes "100" as
        // T_NUMBER.
        CSSDecl d = parseNumber(id, v);
        if (d == null) return null;
        if (d.type == T_PERCENT && !percent) return null;
        // For example, padding "-1px" returns null, while margin, which allows negatives, keeps
        // it.
        if (!negative && ((Number) d.value).floatValue() < 0) return null;
        return d;
    }

    /** Parses the value of one longhand, null if it is bad. */
    static CSSDecl parseValue(int id, String v) {
        // The keyword code is computed once and reused by each case; it is -1 for a length, a url
        // or a colour.
        int k = getKeyword(v);
        int[] kws = null;
        switch (id) {
            // color has no keywords here, so it falls through to the colour parse at the end.
            case P_COLOR:
                break;
            case P_BACKGROUND_COLOR:
                if (k == TRANSPARENT) return new CSSDecl(id, k, null);
                break;
            case P_BORDER_TOP_COLOR:
            case P_BORDER_TOP_COLOR + 1:
            case P_BORDER_TOP_COLOR + 2:
            case P_BORDER_TOP_COLOR + 3:
            case P_OUTLINE_COLOR:
                // invert is accepted only for outline-color; transparent and currentcolor are
                // accepted for all the border and outline colours.
                if (k == TRANSPARENT || k == CURRENTCOLOR || (k == INVERT && id == P_OUTLINE_COLOR))
                    return new CSSDecl(id, k, null);
                break;
            case P_BACKGROUND_IMAGE:
                if (k == NONE) return new CSSDecl(id, k, null);
                // Anything other than none or url(...) is a bad image.
                String url = parseUrl(v);
                return url == null ? null : new CSSDecl(id, T_URL, url);
            case P_FONT_FAMILY:
                // Kept verbatim; the family list is not checked here.
                return new CSSDecl(id, T_STRING, v);
            case P_WIDTH:
            // Width and height accept auto, percentages and non-negative lengths.
            case P_HEIGHT:
                if (k == AUTO) return new CSSDecl(id, k, null);
                return length(id, v, true, false);
            case P_MARGIN_TOP:
            case P_MARGIN_TOP + 1:
            case P_MARGIN_TOP + 2:
            case P_MARGIN_TOP + 3:
                // Margins alone among the box sides accept auto and negative values.
                if (k == AUTO) return new CSSDecl(id, k, null);
                return length(id, v, true, true);
            case P_PADDING_TOP:
            case P_PADDING_TOP + 1:
            case P_PADDING_TOP + 2:
            case P_PADDING_TOP + 3:
            case P_BORDER_SPACING_X:
            case P_BORDER_SPACING_Y:
                // Padding and border spacing must be non-negative and cannot be percentages.
                return length(id, v, false, false);
            case P_BORDER_TOP_WIDTH:
            case P_BORDER_TOP_WIDTH + 1:
            case P_BORDER_TOP_WIDTH + 2:
            case P_BORDER_TOP_WIDTH + 3:
            case P_OUTLINE_WIDTH:
                // Keyword widths are kept as keywords; their pixel sizes are decided elsewhere.
                if (isIn(k, KW_BORDER_WIDTH)) return new CSSDecl(id, k, null);
                return length(id, v, false, false);
            case P_TEXT_INDENT:
                // A negative indent is allowed, but a percentage is not.
                return length(id, v, false, true);
            case P_LINE_HEIGHT:
                // A bare number such as 1.5 passes through length as T_NUMBER.
                if (k == NORMAL) return new CSSDecl(id, k, null);
                return length(id, v, true, false);
            case P_FONT_SIZE:
                if (isIn(k, KW_FONT_SIZE)) return new CSSDecl(id, k, null);
                return length(id, v, true, false);
            case P_FONT_WEIGHT: {
                // Numeric weights must be whole, without a unit, and a multiple of 100 from 100 to
                // 900: "400" and "400.0" pass (the latter as Integer 400), while "450" and "400px"
                // return null.
                if (isIn(k, KW_FONT_WEIGHT)) return new CSSDecl(id, k, null);
                CSSDecl d = parseNumber(id, v);
                if (d == null || d.type != T_NUMBER || !(d.value instanceof Integer)) return null;
                int w = ((Integer) d.value).intValue();
                return (w >= 100 && w <= 900 && w % 100 == 0) ? d : null;
            }
            case P_VERTICAL_ALIGN:
                if (isIn(k, KW_VALIGN)) return new CSSDecl(id, k, null);
                // A percentage here is stored as T_PERCENT, and negative offsets are allowed.
                return length(id, v, true, true);
            case P_BACKGROUND_POSITION_X:
                if (isIn(k, KW_BG_X)) return new CSSDecl(id, k, null);
                return length(id, v, true, true);
            case P_BACKGROUND_POSITION_Y:
                if (isIn(k, KW_BG_Y)) return new CSSDecl(id, k, null);
                return length(id, v, true, true);
            case P_TEXT_DECORATION:
                return parseDecoration(v);
            // counter-reset defaults each counter's value to 0, and counter-increment to 1.
            case P_COUNTER_RESET:
                return parseCounters(id, v, 0);
            case P_COUNTER_INCREMENT:
                return parseCounters(id, v, 1);
            case P_CONTENT:
                // parseDeclaration returns for content before it gets here, so this case serves
                // direct callers of parseValue.
                return parseContent(v);
            case P_DISPLAY:
                // The keyword-only properties just choose their set; the check comes after the
                // switch.
                kws = KW_DISPLAY;
                break;
            case P_POSITION:
                kws = KW_POSITION;
                break;
            case P_WHITE_SPACE:
                kws = KW_WHITE_SPACE;
                break;
            case P_TEXT_ALIGN:
                kws = KW_TEXT_ALIGN;
                break;
            case P_DIRECTION:
                kws = KW_DIRECTION;
                break;
            case P_VISIBILITY:
                kws = KW_VISIBILITY;
                break;
            case P_BORDER_TOP_STYLE:
            case P_BORDER_TOP_STYLE + 1:
            case P_BORDER_TOP_STYLE + 2:
            case P_BORDER_TOP_STYLE + 3:
            case P_OUTLINE_STYLE:
                kws = KW_BORDER_STYLE;
                break;
            case P_LIST_STYLE_TYPE:
                kws = KW_LIST_STYLE_TYPE;
                break;
            case P_BACKGROUND_REPEAT:
                kws = KW_REPEAT;
                break;
            case P_FONT_STYLE:
                kws = KW_FONT_STYLE;
                break;
            default:
                // Any id that is not a longhand, such as a shorthand id, ends here.
                return null;
        }
        // Keyword-only properties accept nothing but a word of their set.
        if (kws != null) return isIn(k, kws) ? new CSSDecl(id, k, null) : null;
        // the colour properties
        Color c = CSSUtil.parseColor(v);
        // Only the colour properties reach this point; a null result from CSSUtil.parseColor means
        // the value is bad.
        return c == null ? null : new CSSDecl(id, T_COLOR, c);
    }

    /** url(x), url('x'); null when v is no url */
    static String parseUrl(String v) {
        // The prefix "url(" matches in any case, and the text must end with ')'. For example,
        // "url( 'a.png' )" is trimmed inside the parentheses and unquoted to a.png.
        if (v.length() < 5 || !v.substring(0, 4).equalsIgnoreCase("url(") || !v.endsWith(")"))
            return null;
        return unquote(v.substring(4, v.length() - 1).trim());
    }

    private static String unquote(String s) {
        int n = s.length();
        // Strips the quotes only when the first character is a quote and the last is the same
        // quote; "'a\"" comes back unchanged.
        if (n >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'') && s.charAt(n - 1) == s.charAt(0))
            return s.substring(1, n - 1);
        return s;
    }

    /** one keyword, or several as a T_NUMBER mask (1 underline, 2 line-through, 4 overline) */
    private static CSSDecl parseDecoration(String v) {
        Vector t = split(v);
        // A single token must be a keyword of KW_DECORATION, so "none" and "blink" are kept as
        // keywords.
        if (t.size() == 1) {
            int k = getKeyword(v);
            return isIn(k, KW_DECORATION) ? new CSSDecl(P_TEXT_DECORATION, k, null) : null;
        }
        int mask = 0;
        for (int i = 0; i < t.size(); i++) {
            int k = getKeyword((String) t.elementAt(i));
            // For example, "underline overline" gives mask 1 | 4 = 5. blink is ignored in this
            // form, and none or any other word fails.
            if (k == UNDERLINE) mask |= 1;
            else if (k == LINE_THROUGH) mask |= 2;
            else if (k == OVERLINE) mask |= 4;
            else if (k != BLINK) return null;
        }
        return new CSSDecl(P_TEXT_DECORATION, T_NUMBER, new Integer(mask));
    }

    /** "name [int] name [int] ..." into a Vector of String, Integer; none is a keyword */
    private static CSSDecl parseCounters(int id, String v, int dflt) {
        // Only the whole value "none" counts as the keyword.
        if (getKeyword(v) == NONE) return new CSSDecl(id, NONE, null);
        Vector t = split(v);
        Vector out = new Vector();
        for (int i = 0; i < t.size(); i++) {
            String name = (String) t.elementAt(i);
            char c = name.charAt(0);
            // A counter name must begin with a letter, '_' or '-', so "2 a" is bad.
            if (!Character.isLetter(c) && c != '_' && c != '-') return null;
            int val = dflt;
            if (i + 1 < t.size()) {
                CSSDecl d = parseNumber(id, (String) t.elementAt(i + 1));
                // Only a whole number without a unit is taken as the value and consumed. For
                // example, counter-increment "a b 2" gives [a, 1, b, 2]. In counter-reset "x 1.5",
                // the Float is not consumed, so "1.5" is then read as a name and fails.
                if (d != null && d.type == T_NUMBER && d.value instanceof Integer) {
                    val = ((Integer) d.value).intValue();
                    i++;
                }
            }
            out.addElement(name);
            out.addElement(new Integer(val));
        }
        // An empty list never becomes a CSSDecl.
        return out.size() == 0 ? null : new CSSDecl(id, T_LIST, out);
    }

    /**
     * content: a Vector of String literals and Object[]{name, separator (null for
     * counter()), Integer list style}; normal and none are keywords.
     */
    static CSSDecl parseContent(String v) {
        String tv = v.trim();
        int k = getKeyword(tv);
        // normal and none are matched against the whole value only.
        if (k == NORMAL || k == NONE) return new CSSDecl(P_CONTENT, k, null);
        Vector out = new Vector();
        Vector t = split(tv);
        for (int i = 0; i < t.size(); i++) {
            String tok = (String) t.elementAt(i);
            char c = tok.charAt(0);
            if (c == '"' || c == '\'') {
                // A quoted token becomes a literal string, unquoted and then unescaped.
                out.addElement(unescape(unquote(tok)));
            } else {
                String low = tok.toLowerCase();
                boolean multi = low.startsWith("counters(");
                // A token that is neither quoted nor a counter(...) or counters(...) call, such as
                // attr(x), is skipped without failing the value.
                if (!(multi || low.startsWith("counter(")) || !tok.endsWith(")")) continue;
                // The arguments run from the first '(' to the closing ')' at the end of the token.
                String args = tok.substring(tok.indexOf('(') + 1, tok.length() - 1);
                Vector a = splitArgs(args);
                // counter() needs a name, and counters() needs both a name and a separator.
                if (a.size() < 1 || (multi && a.size() < 2)) return null;
                String name = (String) a.elementAt(0);
                String sep = multi ? unescape(unquote((String) a.elementAt(1))) : null;
                int style = DECIMAL;
                int si = multi ? 2 : 1;
                if (a.size() > si) {
                    style = getKeyword((String) a.elementAt(si));
                    // An optional third piece must be a list-style-type keyword, otherwise the
                    // whole content value is bad.
                    if (!isIn(style, KW_LIST_STYLE_TYPE)) return null;
                }
                // For example, counters(item, ".", lower-roman) gives {"item", ".", 102}, and
                // counter(c) gives {"c", null, 38}. makePseudo in the layout reads a non-null
                // separator as the counters() form.
                out.addElement(new Object[]{name, sep, new Integer(style)});
            }
        }
        // The result is null when no token was usable, for example a value made only of attr(x).
        return out.size() == 0 ? null : new CSSDecl(P_CONTENT, T_LIST, out);
    }

    /** splits function arguments at commas outside quotes, trimmed */
    private static Vector splitArgs(String s) {
        // Quotes are tracked but parentheses are not, so a comma inside nested parentheses still
        // splits the arguments.
        Vector v = new Vector();
        int start = 0;
        char quote = 0;
        for (int i = 0; i <= s.length(); i++) {
            // A comma past the end flushes the last argument, so "a, b" gives [a, b] and "a" gives
            // [a].
            char c = i < s.length() ? s.charAt(i) : ',';
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') quote = c;
            else if (c == ',') {
                v.addElement(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        return v;
    }

    /** "\A" is a newline, "\x" is x */
    private static String unescape(String s) {
        // Strings without a backslash are returned as they are, with no copy.
        if (s.indexOf('\\') < 0) return s;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end has no character after it and is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                // Only 'A' or 'a' becomes a newline; any other escaped character stands for
                // itself, so "\20" becomes "20" rather than a hex code.
                if (c == 'A' || c == 'a') c = '\n';
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
