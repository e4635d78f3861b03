/*
 * Keeps CSS counters as a stack of name/value pairs in two parallel arrays and renders them as
 * text. resetCounters pushes pairs on top and removeCounters pops the same number again.
 * incCounters and updateCounters change the topmost pair with a given name, or insert a new pair
 * at the bottom when none exists. getCounterValue formats the topmost match, or all matches, as
 * decimal, letters or Roman numerals. Every Vector argument alternates a String name and an
 * Integer value.
 */
package ice.pilots.html4;

import java.util.Vector;

class CSSCounters {
    /**
     * Live entries: index 0 is the bottom, num - 1 is the top, and slots from num upward are
     * stale.
     */
    private int num = 0;
    private int maxNum = 8;
    private int values[] = new int[maxNum];
    private String names[] = new String[maxNum];

    void clear() {
        num = 0;
    }

    /**
     * Appends even if the name already exists, so an inner reset shadows an outer counter without
     * losing it.
     */
    void resetCounters(Vector v) {
        for (int i = 0; i < v.size(); i += 2) {
            String name = (String) v.elementAt(i);
            Integer val = (Integer) v.elementAt(i + 1);
            if (num == maxNum) grow();
            names[num] = name;
            values[num] = val.intValue();
            num++;
        }
    }

    /**
     * Pops v.size() / 2 entries from the top, undoing a resetCounters call made with a vector of
     * equal size; names are not checked.
     */
    void removeCounters(Vector v) {
        num -= (v.size() >> 1);
    }

    void incCounters(Vector v) {
        outer:
        for (int i = 0; i < v.size(); i += 2) {
            String name = (String) v.elementAt(i);
            Integer val = (Integer) v.elementAt(i + 1);
            // Searches from the top down, so the innermost counter of that name is the one
            // changed.
            for (int j = num - 1; j >= 0; j--) {
                if (names[j].equals(name)) {
                    values[j] += val.intValue();
                    continue outer;
                }
            }
            // No counter has this name: all entries shift up one slot, and the new one goes in at
            // index 0 with the increment as its value, below everything a later removeCounters
            // would pop.
            if (num == maxNum) grow();
            System.arraycopy(names, 0, names, 1, num);
            System.arraycopy(values, 0, values, 1, num);
            num++;
            names[0] = name;
            values[0] = val.intValue();
        }
    }

    void updateCounters(Vector v) {
        outer:
        for (int i = 0; i < v.size(); i += 2) {
            String name = (String) v.elementAt(i);
            Integer val = (Integer) v.elementAt(i + 1);
            for (int j = num - 1; j >= 0; j--) {
                if (names[j].equals(name)) {
                    values[j] = val.intValue();
                    continue outer;
                }
            }
            // Inserts at the bottom as incCounters does, but the new counter starts at the given
            // value.
            if (num == maxNum) grow();
            System.arraycopy(names, 0, names, 1, num);
            System.arraycopy(values, 0, values, 1, num);
            num++;
            names[0] = name;
            values[0] = val.intValue();
        }
    }

    /**
     * An unknown name gives an empty string. With multiple, matches are joined from bottom to top,
     * so two counters x holding 1 and 3 with sep "." give "1.3".
     */
    String getCounterValue(String name, boolean multiple, String sep, int style) {
        String val = "";
        if (!multiple)
            for (int j = num - 1; j >= 0; j--) {
                if (names[j].equals(name)) {
                    val = getStyledValue(values[j], style);
                    return val;
                }
            }
        else
            for (int j = 0; j < num; j++) {
                if (names[j].equals(name)) {
                    if (val.length() > 0) val += sep;
                    val += getStyledValue(values[j], style);
                }
            }
        return val;
    }

    /**
     * Roman styles apply only above zero. Zero, negative values under Roman styles, and all other
     * styles fall back to decimal.
     */
    private String getStyledValue(int i, int style) {
        switch (style) {
            case CSSLookup.LOWER_ALPHA:
            case CSSLookup.LOWER_LATIN:
                return getLowerAlphaValue(i);
            case CSSLookup.UPPER_ALPHA:
            case CSSLookup.UPPER_LATIN:
                return getUpperAlphaValue(i);

            case CSSLookup.LOWER_ROMAN:
                if (i > 0) return getLowerRomanValue(i);
                break;

            case CSSLookup.UPPER_ROMAN:
                if (i > 0) return getUpperRomanValue(i);
                break;
        }
        return String.valueOf(i);
    }

    private String getLowerAlphaValue(int n) {
        return getAlphaValue(n, 'a', 'z');
    }

    private String getUpperAlphaValue(int n) {
        return getAlphaValue(n, 'A', 'Z');
    }

    /**
     * Works as bijective base 26: 1 is a and 26 is z. For 27, (27-1)%26 = 0 gives 'a' and leaves c
     * = 1, which gives another 'a', so the result is "aa". Negatives get a '-' before their
     * magnitude; zero returns "@".
     */
    private String getAlphaValue(int n, int first, int last) {
        String result = "";
        if (n == 0) return "@";
        int c = n;
        if (c < 0) c = -c;
        int num = last - first + 1;
        do {
            int digit = (c - 1) % num;
            c = (c - 1) / num;
            String str = String.valueOf((char) (first + digit));
            result = str + result;
        } while (c > 0);
        if (n < 0) result = "-" + result;
        return result;
    }

    /**
     * Converts four decimal digits, units first, and prepends each: 1994 gives iv, xc, cm and m,
     * so "mcmxciv". Digits above the thousands place are dropped.
     */
    private String getLowerRomanValue(int n) {
        String result = digitToRoman(n % 10, "i", "v", "x");
        n /= 10;
        result = digitToRoman(n % 10, "x", "l", "c") + result;
        n /= 10;
        result = digitToRoman(n % 10, "c", "d", "m") + result;
        n /= 10;
        result = digitToRoman(n % 10, "m", "h", " ") + result;
        n /= 10;
        return result;
    }

    private String getUpperRomanValue(int n) {
        String result = digitToRoman(n % 10, "I", "V", "X");
        n /= 10;
        result = digitToRoman(n % 10, "X", "L", "C") + result;
        n /= 10;
        result = digitToRoman(n % 10, "C", "D", "M") + result;
        n /= 10;
        result = digitToRoman(n % 10, "M", "H", " ") + result;
        n /= 10;
        return result;
    }

    /**
     * Digits outside 1 to 9, including 0, give an empty string.
     */
    private String digitToRoman(int n, String one, String five, String ten) {
        switch (n) {
            case 1:
                return one;
            case 2:
                return one + one;
            case 3:
                return one + one + one;
            case 4:
                return one + five;
            case 5:
                return five;
            case 6:
                return five + one;
            case 7:
                return five + one + one;
            case 8:
                return five + one + one + one;
            case 9:
                return one + ten;
        }
        return "";
    }

    // grow() makes the buffer twice as large as it was
    private final void grow() {
        maxNum *= 2;
        String[] newNames = new String[maxNum];
        int[] newValues = new int[maxNum];
        System.arraycopy(names, 0, newNames, 0, num);
        System.arraycopy(values, 0, newValues, 0, num);
        names = newNames;
        values = newValues;
    }

}
