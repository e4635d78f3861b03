/*
 * Computes one box's style. The constructor copies the inherited properties from the parent's
 * attributes, or sets root defaults when there is no parent. applyOne is then called once per
 * declaration. It turns each value into px, a percent or a keyword code, and records in
 * percentage_flag which fields hold percentages. Several helpers keep derived fields in step:
 * updateBorders zeroes any side or outline whose style is none or hidden, setColor carries a new
 * color into border and outline colours that were never declared, and font changes drop the cached
 * fonts so primaryFont rebuilds them lazily from the FontCache.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

/**
 * The computed style of a box. Lengths are in px (96 per inch); keyword valued fields hold
 * CSSLookup keyword codes.
 */
class CSSAttribs {

    /**
     * display and position are never copied from the parent, so every box starts as inline and
     * static until a declaration sets them.
     */
    int display = CSSLookup.INLINE;
    int position = CSSLookup.STATIC;
    /** -1 is auto; a percentage when percentage_flag has 0x1 (width) or 0x2 (height) */
    int width = -1;
    /**
     * Uses the same rule as width: -1 for auto, otherwise px, or a percentage when percentage_flag
     * has bit 0x2.
     */
    int height = -1;
    /** a percentage when percentage_flag has 0x40 (top), 0x8 (right), 0x80 (bottom), 0x4 (left) */
    int margin_top, margin_right, margin_bottom, margin_left;
    /**
     * Padding is held in px only; no percentage_flag bit is kept for it.
     */
    int padding_top, padding_right, padding_bottom, padding_left;
    /** 0 when the side's style is none or hidden */
    int border_top_width, border_right_width, border_bottom_width, border_left_width;
    /**
     * Because styles start at none, updateBorders leaves every side at width 0 until a style is
     * declared, even though borderWidths holds 3.
     */
    int border_top_style = CSSLookup.NONE;
    int border_right_style = CSSLookup.NONE;
    int border_bottom_style = CSSLookup.NONE;
    int border_left_style = CSSLookup.NONE;
    /**
     * These start as the box's color and keep following it through setColor until a colour is
     * declared for that side.
     */
    Color border_top_color, border_right_color, border_bottom_color, border_left_color;
    Color color;
    /** null is transparent */
    Color background_color;
    /** the loaded java.awt.Image; the layout loads it from background_image_url */
    Object background_image;
    /**
     * applyOne clears background_image whenever this changes, so the image of an earlier url is
     * never kept with a new one.
     */
    String background_image_url;
    /** repeat, repeat-x, repeat-y or no-repeat */
    int background_params = CSSLookup.REPEAT;
    /** a percentage when percentage_flag has 0x10 (x) or 0x20 (y) */
    int background_position_x, background_position_y;
    int border_spacing_x, border_spacing_y;
    /** 1 is right-to-left */
    int directionFlag;
    /**
     * A CSS family name; primaryFont maps it through FontCache.getFamily.
     */
    String font_family;
    int font_size;
    /** 100 to 900 */
    int font_weight;
    /** normal, italic or oblique */
    int font_style;
    /** px, or a percentage of font_size when percentage_flag has 0x200000 */
    int line_height;
    /**
     * Only bit 0x200000 is copied from the parent; the other bits describe this box's own values
     * and start clear.
     */
    int percentage_flag;
    /** 1 underline, 2 line-through, 4 overline */
    int text_decoration;
    int text_indent;
    int text_align = CSSLookup.LEFT;
    /** a keyword; 145 for a percentage (of the line height) in vertical_align_percent */
    int vertical_align = CSSLookup.BASELINE;
    /**
     * Percent of the line height, used when vertical_align is the percentage code; applyOne
     * converts a length into it.
     */
    int vertical_align_percent;
    /** 1 text visible, 2 has an outline, 4 no line breaks (nowrap) */
    int misc;
    /** normal, pre or nowrap */
    int white_space = CSSLookup.NORMAL;
    Color outline_color;
    /**
     * Derived by updateBorders: 0 unless outline_style shows an outline, otherwise the declared
     * outlineWidth.
     */
    int outline_width;
    int list_style_type = CSSLookup.DISC;
    /** alternating String name, Integer value; null is none */
    Vector counter_reset;
    /**
     * Has the same layout as counter_reset.
     */
    Vector counter_increment;
    /** :before/:after text: String literals and Object[]{name, separator, Integer style} */
    Vector content;

    /**
     * May be null; getFontMetrics and getFontCharWidths then create a FontCache, while primaryFont
     * falls back to a plain Font of FontCache.DEFAULT_FAMILY.
     */
    private FontCache fc;
    /**
     * Base for relative font sizes (smaller, larger, percent, em in font-size); 16 when there is
     * no parent.
     */
    private int parentFontSize = 16;
    /**
     * Base for bolder and lighter.
     */
    private int parentWeight = 400;
    /**
     * applyOne ORs this into every declared decoration, so a box cannot remove an ancestor's
     * decoration lines.
     */
    private int parentDecoration;
    // the specified widths, before a style of none makes them 0
    private int[] borderWidths = {3, 3, 3, 3};
    /**
     * The declared outline width; medium (3) until set.
     */
    private int outlineWidth = 3;
    private int outline_style = CSSLookup.NONE;
    // bits 1, 2, 4, 8: border top, right, bottom, left colour set; 16: outline colour set
    private int explicitColors;
    private Font baseFont;   // the font of the family, style and size
    private Font font;       // baseFont or the fallback chosen by getTestedFont

    /**
     * Copies only inherited properties. For the root, line_height 120 with bit 0x200000 means 120%
     * of a 16px font, which is 19px in integer arithmetic.
     */
    CSSAttribs(FontCache fc, CSSAttribs parent) {
        this.fc = fc;
        if (parent != null) {
            color = parent.color;
            font_family = parent.font_family;
            font_size = parent.font_size;
            font_weight = parent.font_weight;
            font_style = parent.font_style;
            // baseFont is shared so a child with the same font needs no lookup; a font declaration
            // on the child clears it through fontChanged.
            baseFont = parent.baseFont;
            line_height = parent.line_height;
            percentage_flag = parent.percentage_flag & 0x200000;
            text_align = parent.text_align;
            white_space = parent.white_space;
            // Keeps visibility (1) and nowrap (4), but drops the outline bit (2) because an
            // outline is not inherited.
            misc = parent.misc & 5;
            directionFlag = parent.directionFlag;
            list_style_type = parent.list_style_type;
            text_indent = parent.text_indent;
            border_spacing_x = parent.border_spacing_x;
            border_spacing_y = parent.border_spacing_y;
            // not inherited, but drawn through the descendants' text
            text_decoration = parent.text_decoration;
            // These bases are fixed at construction; applyOne never changes them.
            parentFontSize = parent.font_size;
            parentWeight = parent.font_weight;
            parentDecoration = parent.text_decoration;
        } else {
            color = Color.black;
            font_family = "serif";
            font_size = 16;
            font_weight = 400;
            font_style = CSSLookup.NORMAL;
            line_height = 120;
            percentage_flag = 0x200000;
            // Sets bit 1, so the root's text is visible.
            misc = 1;
        }
        // explicitColors is 0 here, so later setColor calls keep moving all five colours along
        // with color.
        border_top_color = border_right_color = border_bottom_color = border_left_color = color;
        outline_color = color;
    }

    /** Sets the field of one declaration (not the rest of its chain). */
    void applyOne(CSSDecl d) {
        // Later calls override earlier ones. em lengths and percentage line heights resolve
        // against the font_size set so far, so a font-size declaration must come before them to
        // take effect.
        int id = d.id;
        int t = d.type;
        switch (id) {
            case CSSLookup.P_COLOR:
                // Any non-colour value leaves color, and the colours following it, unchanged.
                if (t == CSSLookup.T_COLOR) setColor((Color) d.value);
                break;
            case CSSLookup.P_BACKGROUND_COLOR:
                // Any non-colour value, such as transparent, gives null, which means transparent.
                background_color = t == CSSLookup.T_COLOR ? (Color) d.value : null;
                break;
            case CSSLookup.P_BACKGROUND_IMAGE:
                background_image = null;
                background_image_url = t == CSSLookup.T_URL ? (String) d.value : null;
                break;
            case CSSLookup.P_BACKGROUND_REPEAT:
                // The keyword code itself is stored as the repeat mode.
                background_params = t;
                break;
            case CSSLookup.P_BACKGROUND_POSITION_X:
                background_position_x = bgPosition(d, 0x10, CSSLookup.LEFT, CSSLookup.RIGHT);
                break;
            case CSSLookup.P_BACKGROUND_POSITION_Y:
                background_position_y = bgPosition(d, 0x20, CSSLookup.TOP, CSSLookup.BOTTOM);
                break;
            case CSSLookup.P_FONT_FAMILY:
                font_family = (String) d.value;
                fontChanged();
                break;
            case CSSLookup.P_FONT_SIZE:
                // Resolves against parentFontSize, not font_size: 2em under a 16px parent gives
                // 32.
                font_size = fontSize(d);
                fontChanged();
                break;
            case CSSLookup.P_FONT_WEIGHT:
                // Bolder makes 400 into 700 and 700 into 900; lighter makes 700 into 400 and 400
                // into 100; any other keyword gives 400.
                if (t == CSSLookup.T_NUMBER) font_weight = ((Number) d.value).intValue();
                else if (t == CSSLookup.BOLD) font_weight = 700;
                else if (t == CSSLookup.BOLDER) font_weight = parentWeight < 600 ? 700 : 900;
                else if (t == CSSLookup.LIGHTER) font_weight = parentWeight > 500 ? 400 : 100;
                else font_weight = 400;
                fontChanged();
                break;
            case CSSLookup.P_FONT_STYLE:
                font_style = t;
                fontChanged();
                break;
            case CSSLookup.P_LINE_HEIGHT:
                // Clears the percent bit first. normal and unitless numbers are kept as a percent
                // of font_size, so 1.5 is stored as 150 with the bit set.
                percentage_flag &= ~0x200000;
                if (t == CSSLookup.NORMAL) {
                    line_height = 120;
                    percentage_flag |= 0x200000;
                } else if (t == CSSLookup.T_NUMBER) {
                    line_height = Math.round(((Number) d.value).floatValue() * 100);
                    percentage_flag |= 0x200000;
                } else if (t == CSSLookup.T_PERCENT) {
                    // A percentage is resolved to px at once against the current font_size: 150%
                    // of 16 is 24, with no bit set.
                    line_height = Math.round(((Number) d.value).floatValue() * font_size / 100);
                } else line_height = toPx(d, font_size);
                break;
            case CSSLookup.P_TEXT_ALIGN:
                text_align = t;
                break;
            case CSSLookup.P_TEXT_DECORATION:
                // a propagated decoration stays
                int bits = 0;
                // A number value already holds the 1/2/4 bit mask.
                if (t == CSSLookup.T_NUMBER) bits = ((Number) d.value).intValue();
                else if (t == CSSLookup.UNDERLINE) bits = 1;
                else if (t == CSSLookup.LINE_THROUGH) bits = 2;
                else if (t == CSSLookup.OVERLINE) bits = 4;
                // For none, bits stays 0, so only the propagated decoration remains.
                text_decoration = parentDecoration | bits;
                break;
            case CSSLookup.P_TEXT_INDENT:
                text_indent = toPx(d, font_size);
                break;
            case CSSLookup.P_VERTICAL_ALIGN:
                // Non-negative types are keyword codes; the else branch handles percentages and
                // lengths, both stored as a percent of the line height.
                if (t >= 0) {
                    // text-bottom is not laid out: baseline
                    vertical_align = t == CSSLookup.TEXT_BOTTOM ? CSSLookup.BASELINE : t;
                } else {
                    vertical_align = CSSLookup.VALIGN_PERCENT;
                    if (t == CSSLookup.T_PERCENT) {
                        vertical_align_percent = ((Number) d.value).intValue();
                    } else {
                        // Line height in px: 120 with the bit at 16px gives 19. A 5px length then
                        // becomes 5*100/19 = 26 percent; a height of 0 gives 0 to avoid dividing
                        // by zero.
                        int lh = (percentage_flag & 0x200000) != 0
                                ? line_height * font_size / 100 : line_height;
                        vertical_align_percent = lh > 0 ? toPx(d, font_size) * 100 / lh : 0;
                    }
                }
                break;
            case CSSLookup.P_WHITE_SPACE:
                // Keeps misc bit 4 equal to whether white_space is nowrap.
                white_space = t;
                // pre breaks at its newlines only; the layout reads white_space for it
                if (t == CSSLookup.NOWRAP) misc |= 4;
                else misc &= ~4;
                break;
            case CSSLookup.P_DIRECTION:
                // Any value other than rtl gives left-to-right.
                directionFlag = t == CSSLookup.RTL ? 1 : 0;
                break;
            case CSSLookup.P_VISIBILITY:
                // Any value other than visible clears bit 1.
                if (t == CSSLookup.VISIBLE) misc |= 1;
                else misc &= ~1;
                break;
            case CSSLookup.P_DISPLAY:
                display = t;
                break;
            case CSSLookup.P_POSITION:
                position = t;
                break;
            case CSSLookup.P_WIDTH:
                // Bits 0x1 and 0x2 mark width and height percentages; size clears the bit before
                // deciding.
                width = size(d, 0x1);
                break;
            case CSSLookup.P_HEIGHT:
                height = size(d, 0x2);
                break;
            case CSSLookup.P_MARGIN_TOP:
                // Each margin has its own percentage bit; auto margins become 0.
                margin_top = margin(d, 0x40);
                break;
            case CSSLookup.P_MARGIN_TOP + 1:
                margin_right = margin(d, 0x8);
                break;
            case CSSLookup.P_MARGIN_TOP + 2:
                margin_bottom = margin(d, 0x80);
                break;
            case CSSLookup.P_MARGIN_TOP + 3:
                margin_left = margin(d, 0x4);
                break;
            case CSSLookup.P_PADDING_TOP:
                // Percentages give 0 here, since toPx returns 0 for them.
                padding_top = toPx(d, font_size);
                break;
            case CSSLookup.P_PADDING_TOP + 1:
                padding_right = toPx(d, font_size);
                break;
            case CSSLookup.P_PADDING_TOP + 2:
                padding_bottom = toPx(d, font_size);
                break;
            case CSSLookup.P_PADDING_TOP + 3:
                padding_left = toPx(d, font_size);
                break;
            case CSSLookup.P_BORDER_TOP_WIDTH:
            case CSSLookup.P_BORDER_TOP_WIDTH + 1:
            case CSSLookup.P_BORDER_TOP_WIDTH + 2:
            case CSSLookup.P_BORDER_TOP_WIDTH + 3:
                // id - P_BORDER_TOP_WIDTH picks index 0 to 3 (top, right, bottom, left), the order
                // updateBorders reads. The width is kept as declared and only zeroed for display,
                // so width and style can be declared in either order.
                borderWidths[id - CSSLookup.P_BORDER_TOP_WIDTH] = borderWidth(d);
                updateBorders();
                break;
            case CSSLookup.P_BORDER_TOP_STYLE:
                border_top_style = t;
                updateBorders();
                break;
            case CSSLookup.P_BORDER_TOP_STYLE + 1:
                border_right_style = t;
                updateBorders();
                break;
            case CSSLookup.P_BORDER_TOP_STYLE + 2:
                border_bottom_style = t;
                updateBorders();
                break;
            case CSSLookup.P_BORDER_TOP_STYLE + 3:
                border_left_style = t;
                updateBorders();
                break;
            case CSSLookup.P_BORDER_TOP_COLOR:
                // Side bits 1, 2, 4 and 8 match the tests in setColor.
                border_top_color = sideColor(d, 1);
                break;
            case CSSLookup.P_BORDER_TOP_COLOR + 1:
                border_right_color = sideColor(d, 2);
                break;
            case CSSLookup.P_BORDER_TOP_COLOR + 2:
                border_bottom_color = sideColor(d, 4);
                break;
            case CSSLookup.P_BORDER_TOP_COLOR + 3:
                border_left_color = sideColor(d, 8);
                break;
            case CSSLookup.P_BORDER_SPACING_X:
                border_spacing_x = toPx(d, font_size);
                break;
            case CSSLookup.P_BORDER_SPACING_Y:
                border_spacing_y = toPx(d, font_size);
                break;
            case CSSLookup.P_OUTLINE_WIDTH:
                // Stored as declared; updateBorders decides whether it is shown.
                outlineWidth = borderWidth(d);
                updateBorders();
                break;
            case CSSLookup.P_OUTLINE_STYLE:
                outline_style = t;
                updateBorders();
                break;
            case CSSLookup.P_OUTLINE_COLOR:
                // Bit 16 stops setColor from overwriting a declared outline colour.
                outline_color = sideColor(d, 16);
                break;
            case CSSLookup.P_LIST_STYLE_TYPE:
                list_style_type = t;
                break;
            case CSSLookup.P_COUNTER_RESET:
                // Any non-list value, such as none, gives null.
                counter_reset = t == CSSLookup.T_LIST ? (Vector) d.value : null;
                break;
            case CSSLookup.P_COUNTER_INCREMENT:
                counter_increment = t == CSSLookup.T_LIST ? (Vector) d.value : null;
                break;
            case CSSLookup.P_CONTENT:
                content = t == CSSLookup.T_LIST ? (Vector) d.value : null;
                break;
        }
    }

    /** px of a length; em is the size of 1em */
    static int toPx(CSSDecl d, int em) {
        // A keyword value (not a Number) gives 0.
        if (!(d.value instanceof Number)) return 0;
        float f = ((Number) d.value).floatValue();
        // For example, 12pt is 12*96/72 = 16, 1in is 96, and 2ex at em 16 is 16; px and other
        // units are rounded unchanged.
        switch (d.type) {
            case CSSLookup.T_EM:
                f *= em;
                break;
            case CSSLookup.T_EX:
                f *= em / 2f;
                break;
            case CSSLookup.T_IN:
                f *= 96;
                break;
            case CSSLookup.T_CM:
                f *= 96 / 2.54f;
                break;
            case CSSLookup.T_MM:
                f *= 96 / 25.4f;
                break;
            case CSSLookup.T_PT:
                f *= 96 / 72f;
                break;
            case CSSLookup.T_PC:
                f *= 16;
                break;
            case CSSLookup.T_PERCENT:
                // Callers that accept percentages test for T_PERCENT before calling.
                return 0;
        }
        return Math.round(f);
    }

    private int fontSize(CSSDecl d) {
        switch (d.type) {
            case CSSLookup.XX_SMALL:
                return 9;
            case CSSLookup.X_SMALL:
                return 10;
            case CSSLookup.SMALL:
                return 13;
            case CSSLookup.MEDIUM:
                return 16;
            case CSSLookup.LARGE:
                return 18;
            case CSSLookup.X_LARGE:
                return 24;
            case CSSLookup.XX_LARGE:
                return 32;
            case CSSLookup.SMALLER:
                // At 16 this gives 13 (13.33 rounded); larger gives 19 (19.2 rounded).
                return Math.round(parentFontSize / 1.2f);
            case CSSLookup.LARGER:
                return Math.round(parentFontSize * 1.2f);
            case CSSLookup.T_PERCENT:
                // 150% of 16 gives 24.
                return Math.round(((Number) d.value).floatValue() * parentFontSize / 100);
        }
        return toPx(d, parentFontSize);
    }

    /** width, height: -1 for auto, the percent with the flag bit, else px */
    private int size(CSSDecl d, int bit) {
        // The bit is cleared first, so a later px value replaces an earlier percentage; 50% is
        // stored as 50 with the bit set.
        percentage_flag &= ~bit;
        if (d.type == CSSLookup.AUTO) return -1;
        if (d.type == CSSLookup.T_PERCENT) {
            percentage_flag |= bit;
            return Math.round(((Number) d.value).floatValue());
        }
        return toPx(d, font_size);
    }

    /** auto margins are 0 */
    private int margin(CSSDecl d, int bit) {
        // Works like size, but auto gives 0 instead of -1.
        percentage_flag &= ~bit;
        if (d.type == CSSLookup.AUTO) return 0;
        if (d.type == CSSLookup.T_PERCENT) {
            percentage_flag |= bit;
            return Math.round(((Number) d.value).floatValue());
        }
        return toPx(d, font_size);
    }

    /** background position: keywords are 0, 50 and 100 percent */
    private int bgPosition(CSSDecl d, int bit, int low, int high) {
        // The bit is set first, because the keywords and percentages are stored as percents. For
        // example, center becomes 50, and paintBackground places the image at (w - iw) * 50 / 100.
        // Only a length clears the bit and returns px.
        percentage_flag |= bit;
        if (d.type == low) return 0;
        if (d.type == CSSLookup.CENTER) return 50;
        if (d.type == high) return 100;
        if (d.type == CSSLookup.T_PERCENT) return Math.round(((Number) d.value).floatValue());
        percentage_flag &= ~bit;
        return toPx(d, font_size);
    }

    private int borderWidth(CSSDecl d) {
        // The keywords thin, medium and thick map to 1, 3 and 5 px.
        if (d.type == CSSLookup.THIN) return 1;
        if (d.type == CSSLookup.MEDIUM) return 3;
        if (d.type == CSSLookup.THICK) return 5;
        return toPx(d, font_size);
    }

    /** a border or outline colour; currentcolor follows color */
    private Color sideColor(CSSDecl d, int bit) {
        // A colour or transparent marks the side explicit. Transparent is a Color with alpha 0.
        if (d.type == CSSLookup.T_COLOR) {
            explicitColors |= bit;
            return (Color) d.value;
        }
        if (d.type == CSSLookup.TRANSPARENT) {
            explicitColors |= bit;
            return new Color(0, 0, 0, 0);
        }
        // Any other value, such as currentcolor, clears the bit and takes the current color, so
        // setColor keeps the side in step from then on.
        explicitColors &= ~bit;
        return color;
    }

    private void setColor(Color c) {
        color = c;
        if ((explicitColors & 1) == 0) border_top_color = c;
        if ((explicitColors & 2) == 0) border_right_color = c;
        if ((explicitColors & 4) == 0) border_bottom_color = c;
        if ((explicitColors & 8) == 0) border_left_color = c;
        if ((explicitColors & 16) == 0) outline_color = c;
    }

    private static boolean noBorder(int style) {
        return style == CSSLookup.NONE || style == CSSLookup.HIDDEN;
    }

    /** widths of sides and outline without a style are 0 */
    private void updateBorders() {
        // Recomputes all four sides and the outline on every call, so it does not matter which
        // property changed. Bit 2 of misc tells whether an outline is drawn.
        border_top_width = noBorder(border_top_style) ? 0 : borderWidths[0];
        border_right_width = noBorder(border_right_style) ? 0 : borderWidths[1];
        border_bottom_width = noBorder(border_bottom_style) ? 0 : borderWidths[2];
        border_left_width = noBorder(border_left_style) ? 0 : borderWidths[3];
        outline_width = noBorder(outline_style) ? 0 : outlineWidth;
        if (outline_width > 0) misc |= 2;
        else misc &= ~2;
    }

    private void fontChanged() {
        // Clears an inherited baseFont too, so the next getFont builds the font from this box's
        // own values.
        baseFont = null;
        font = null;
    }

    private Font primaryFont() {
        if (baseFont == null) {
            // Weight 600 or more is bold, so 500 stays plain; any font_style other than normal,
            // such as italic or oblique, is italic.
            int style = font_weight >= 600 ? Font.BOLD : Font.PLAIN;
            if (font_style != CSSLookup.NORMAL) style |= Font.ITALIC;
            if (fc != null) baseFont = fc.getFont(fc.getFamily(font_family), style, font_size);
            else baseFont = new Font(FontCache.DEFAULT_FAMILY, style, font_size);
        }
        return baseFont;
    }

    Font getFont() {
        // Returns the fallback chosen by the last getTestedFont, if any, until a font change
        // clears it.
        if (font == null) font = primaryFont();
        return font;
    }

    /**
     * A font that shows text[off, off+len): the element's font, or "Dialog" when it lacks
     * a glyph. It becomes the font getFont and getFontMetrics return.
     */
    Font getTestedFont(char[] text, int off, int len) {
        Font f = primaryFont();
        for (int i = off; i < off + len; i++) {
            char c = text[i];
            // Characters below a space are not tested. The first character the font cannot display
            // switches to Dialog in the same style and size and ends the scan.
            if (c >= ' ' && !f.canDisplay(c)) {
                Font alt = fc != null ? fc.getFont("Dialog", f.getStyle(), f.getSize())
                        : new Font("Dialog", f.getStyle(), f.getSize());
                f = alt;
                break;
            }
        }
        // Stored even when no fallback was needed, so a fully displayable run resets getFont to
        // the element's own font.
        font = f;
        return f;
    }

    FontMetrics getFontMetrics() {
        // The FontCache created here is kept, so later font lookups go through it as well.
        if (fc == null) fc = new FontCache();
        return fc.getFontMetrics(getFont());
    }

    /** widths of chars 0 to 255 in the current font */
    int[] getFontCharWidths() {
        if (fc == null) fc = new FontCache();
        return fc.getCharWidths(getFont());
    }
}
