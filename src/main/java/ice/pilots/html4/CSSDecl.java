package ice.pilots.html4;

import ice.debug.Debug;

/**
 * Encapsulates information of a CSS declaration
 */
class CSSDecl {
    /**
     * Declarations form a singly linked list through next.
     */
    CSSDecl next;
    int id;
    int type;		// the type value (CSS_LENGTH, CSS_COLOR, etc.)
    Object value;	// the parsed value

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    boolean sameId(CSSDecl x) {
        return id == x.id;
    }

    /**
     * Copies the two data fields (type+value) from the passed
     * declaration.
     * It returns true if any values have actually changed,
     * ie when the passed 'x' is actually different.
     * A typical calling scenario is
     * <code>
     * if (base.copyDataFrom(override)) {
     * changeColor...
     * }
     * else {
     * noChange...
     * }
     * </code>
     */
    boolean copyDataFrom(CSSDecl x) {
        // Both declarations must describe the same property; a mismatch is reported through
        // Debug.bug().
        if (!sameId(x)) Debug.bug();
        boolean changes = true;
        if (type != x.type) {
            type = x.type;
            value = x.value;
        } else if (value != x.value) {
            if (value != null && value.equals(x.value)) {
                changes = false;
            } else {
                value = x.value;
            }
        } else {
            changes = false;
        }
        return changes;
    }

    public String toString() {
        // Non-negative types are keywords looked up by code. Negative codes carry a value with a
        // unit suffix appended, -2 is a color, and other negative codes print the bare value.
        if (type >= 0) {
            return CSSLookup.getPropValue(type);
        }
        String app = null;
        switch (type) {
            case CSSLookup.T_PX:
                app = "px";
                break;
            case CSSLookup.T_CM:
                app = "cm";
                break;
            case CSSLookup.T_MM:
                app = "mm";
                break;
            case CSSLookup.T_PT:
                app = "pt";
                break;
            case CSSLookup.T_PC:
                app = "pc";
                break;
            case CSSLookup.T_EX:
                app = "ex";
                break;
            case CSSLookup.T_EM:
                app = "em";
                break;
            case CSSLookup.T_IN:
                app = "in";
                break;
            case CSSLookup.T_PERCENT:
                app = "%";
                break;
            case CSSLookup.T_COLOR:
                return CSSUtil.colorToString(value);
        }
        String result = value.toString();
        if (app != null) {
            result += app;
        }
        return result;
    }
}
