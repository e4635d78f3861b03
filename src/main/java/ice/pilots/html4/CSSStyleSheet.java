/*
 * Collects CSS rules from parsed style sheets and applies them to elements. parse runs a CSSLex
 * over a Reader with this object as its callback. The callbacks build chains of Simple compounds
 * into the selectors list, attach each block's declaration list, and file one Rule per selector,
 * ranked by origin, specificity and arrival order. Rules in @media blocks for other media, and in
 * other at-rule blocks, are dropped while skipDepth is set. applyStyle and getPseudoStyle test
 * every rule against an element, sort the matches by rank and hand their declarations to a
 * CSSAttribs, font-size ones first.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * The rules of the style sheets of a document, in document order, and the cascade that
 * fills a CSSAttribs from them. Builds its rules as the CSSLexCallback of a CSSLex.
 */
class CSSStyleSheet implements CSSLexCallback {

    /** the user agent sheet of HTML, parsed with author false */
    static final String HTML_DEFAULTS =
        "html, address, blockquote, body, center, dd, dir, div, dl, dt, fieldset, form,"
        + " frameset, h1, h2, h3, h4, h5, h6, hr, menu, noframes, ol, p, pre, ul { display: block }\n"
        + "li { display: list-item }\n"
        + "head, script, style, title, meta, link, base, area, map, param, xml { display: none }\n"
        + "img, iframe, textarea { display: inline }\n"
        + "table { display: table; border-spacing: 2px }\n"
        + "caption { display: table-caption; text-align: center }\n"
        + "thead { display: table-header-group }\n"
        + "tbody { display: table-row-group }\n"
        + "tfoot { display: table-footer-group }\n"
        + "tr { display: table-row }\n"
        + "td, th { display: table-cell; padding: 1px }\n"
        + "th { font-weight: bold; text-align: center }\n"
        + "body { margin: 8px }\n"
        + "h1 { font-size: 2em; margin: .67em 0 }\n"
        + "h2 { font-size: 1.5em; margin: .83em 0 }\n"
        + "h3 { font-size: 1.17em; margin: 1em 0 }\n"
        + "h4 { margin: 1.33em 0 }\n"
        + "h5 { font-size: .83em; margin: 1.67em 0 }\n"
        + "h6 { font-size: .67em; margin: 2.33em 0 }\n"
        + "h1, h2, h3, h4, h5, h6, b, strong { font-weight: bold }\n"
        + "p, blockquote, dl, ol, ul, dir, menu, fieldset { margin: 1em 0 }\n"
        + "blockquote { margin-left: 40px; margin-right: 40px }\n"
        + "dd { margin-left: 40px }\n"
        + "ol, ul, dir, menu { padding-left: 40px }\n"
        + "ol { list-style-type: decimal }\n"
        + "ol ul, ul ol, ul ul, ol ol { margin-top: 0; margin-bottom: 0 }\n"
        + "hr { border: 1px inset gray; margin: .5em 0 }\n"
        + "pre, tt, code, kbd, samp { font-family: monospace }\n"
        + "pre { white-space: pre }\n"
        + "i, em, cite, var, address { font-style: italic }\n"
        + "u, ins { text-decoration: underline }\n"
        + "s, strike, del { text-decoration: line-through }\n"
        + "big { font-size: 1.17em }\n"
        + "small, sub, sup { font-size: .83em }\n"
        + "sub { vertical-align: sub }\n"
        + "sup { vertical-align: super }\n"
        + "center { text-align: center }\n"
        + "a:link { color: #0000ee; text-decoration: underline }\n"
        + "[dir=rtl] { direction: rtl }\n"
        + "[dir=ltr] { direction: ltr }\n";

    /** one compound selector; prev is the one before it in the selector */
    private static class Simple {
        /**
         * A null type matches any element name; setType leaves it null for '*' but still marks the
         * compound non-empty.
         */
        String type;         // lower case, null for any
        String id;
        Vector classes;      // String
        /**
         * An empty op tests only that the attribute is present; the value has one pair of
         * surrounding quotes removed.
         */
        Vector attrs;        // String[]{name, op ("", "=", "~=", "|="), value}
        boolean link;        // :link
        /**
         * Set for every pseudo-class except link, so matchesCompound rejects the whole selector;
         * the compound still adds to specificity.
         */
        boolean never;       // a pseudo-class that never matches
        String pseudoElement;
        /**
         * Packed counts: an id adds 1<<16; a class, attribute or pseudo-class adds 1<<8; a type or
         * pseudo-element adds 1. For "div.a#b" this is 1 + 0x100 + 0x10000 = 0x10101.
         */
        int specificity;     // of this compound
        /**
         * matches treats any value other than '>' and '+' as the descendant case.
         */
        char combinator;     // ' ', '>' or '+' to prev
        Simple prev;
        /**
         * Stays true until a selector part is recorded; endSelector drops a selector whose last
         * compound is still empty.
         */
        boolean empty = true;
    }

    private static class Rule {
        /**
         * Matching starts at this compound and walks prev leftward through the rest of the
         * selector.
         */
        Simple sel;          // the last compound
        /**
         * The same list is shared by every Rule made from one comma-separated selector group.
         */
        Vector decls;        // CSSDecl
        /**
         * Bit 62 holds the origin (1 for author), bits from 32 up the specificity, and the low
         * bits the order, so comparing the longs orders by origin, then specificity, then
         * position. Example: an author rule with specificity 0x101 and order 4 is
         * (1<<62)|(0x101<<32)|4.
         */
        long rank;           // origin, specificity, order
    }

    /**
     * Supplies the font cache used when declarations and pseudo-element styles are built.
     */
    private StormData sd;
    /**
     * Grows across every call of parse, in arrival order; nothing in this class removes entries.
     */
    private Vector rules = new Vector();
    /**
     * Incremented for each filed rule and kept across parse calls, so a later sheet wins a tie
     * over an earlier one.
     */
    private int order;
    /**
     * Set by parse and read by endDeclBlock for the origin bit of each rank.
     */
    private boolean author;

    // state while parsing
    private Vector selectors = new Vector();
    /**
     * The compound being built; null outside a selector, which makes the selector callbacks ignore
     * their input.
     */
    private Simple cur;
    /**
     * Null outside a declaration block, which makes declaration ignore its input.
     */
    private Vector decls;
    private boolean mediaOk;
    /**
     * depth counts open blocks; skipDepth is the depth of the outermost ignored block, or 0 when
     * none is, and while it is non-zero no selectors, rules or declarations are kept.
     */
    private int depth, skipDepth;

    CSSStyleSheet(StormData sd) {
        this.sd = sd;
    }

    /** Appends the rules of a sheet; author false for user agent rules. */
    void parse(Reader r, boolean author) throws IOException {
        // Must be set before lex.parse runs, since the rules filed during parsing read it.
        this.author = author;
        CSSLex lex = new CSSLex();
        lex.setLexCallback(this);
        lex.setReader(r);
        lex.parse();
    }

    // --- CSSLexCallback

    public void startStylesheet() {
        // Resets only the parse state; rules and order keep what earlier sheets added.
        depth = skipDepth = 0;
        mediaOk = false;
        selectors.removeAllElements();
        cur = null;
    }

    public void endStylesheet() {
    }

    /** only "@media" naming screen or all keeps the rules of its block */
    public void atRule(char[] buf, int offset, int length) {
        // The substring(5) below assumes the text begins with the at-rule name itself;
        // lower-casing lets "MEDIA Screen" match as well.
        String s = new String(buf, offset, length).trim().toLowerCase();
        mediaOk = false;
        if (s.startsWith("media")) {
            // Media names are split on commas and white space, so "media print, screen" sets
            // mediaOk through its second token.
            StringTokenizer st = new StringTokenizer(s.substring(5), ", \t\r\n\f");
            while (st.hasMoreTokens()) {
                String m = st.nextToken();
                if (m.equals("screen") || m.equals("all")) mediaOk = true;
            }
        }
        // Drops selectors collected before the at-rule so they cannot attach to a later block.
        selectors.removeAllElements();
    }

    public void startBlock() {
        depth++;
        // A block not opened right after an accepted @media starts skipping, unless an outer block
        // already does. Example: "@media print {" at depth 0 gives depth 1 and skipDepth 1, while
        // "@media screen {" leaves skipDepth 0.
        if (skipDepth == 0 && !mediaOk) skipDepth = depth;
        // Cleared so a block opened later is judged by its own at-rule.
        mediaOk = false;
    }

    public void endBlock() {
        // Skipping ends only when the block that started it closes; inner blocks leave skipDepth
        // alone.
        if (skipDepth == depth) skipDepth = 0;
        // Guarded so a stray '}' cannot make depth negative.
        if (depth > 0) depth--;
    }

    public void startSelector() {
        cur = new Simple();
    }

    public void endSelector() {
        // Only the last compound is stored; the earlier ones hang off its prev chain.
        if (cur != null && !cur.empty && skipDepth == 0) selectors.addElement(cur);
        cur = null;
    }

    public void selectorCombinator(char c) {
        if (cur == null) return;
        // Each combinator starts a new compound to the right, linked back to the one just
        // finished.
        Simple s = new Simple();
        s.prev = cur;
        s.combinator = c;
        cur = s;
    }

    public void typeSelector(char[] buf, int offset, int length, int prefixLength) {
        // The raw text, prefix included, is checked for a '}' first; otherwise the name after the
        // first prefixLength characters becomes the type.
        if (cur == null || blockEnd(new String(buf, offset, length))) return;
        setType(new String(buf, offset + prefixLength, length - prefixLength));
    }

    private void setType(String name) {
        // Lower-cased here, and matchesCompound compares with equalsIgnoreCase, so type matching
        // ignores case.
        name = name.toLowerCase();
        cur.empty = false;
        if (!name.equals("*")) {
            cur.type = name;
            // Only a named type adds specificity; '*' adds none.
            cur.specificity += 1;
        }
    }

    /**
     * CSSLex reads the body of an @-rule block without rules (@page, @font-face) as a
     * selector, with the block's '}' in it: the block ends there, and the text after the
     * '}' is the type of a new selector. False when s has no such '}'.
     */
    private boolean blockEnd(String s) {
        int br = s.lastIndexOf('}');
        // At depth 0 there is no open block to close, so the '}' stays part of the text.
        if (br < 0 || depth == 0) return false;
        // Each '}' up to the last one closes one block: "a}}b" closes two blocks and makes b the
        // new type.
        for (int i = 0; i <= br; i++)
            if (s.charAt(i) == '}') endBlock();
        // A fresh compound discards the selector text before the '}'; callers return on true so
        // their own part is not recorded.
        cur = new Simple();
        // A '}' at the very end leaves the new compound empty, so endSelector drops it unless
        // later parts fill it.
        if (br + 1 < s.length()) setType(s.substring(br + 1));
        return true;
    }

    public void attributeSelector(char[] buf, int offset, int length) {
        String s = new String(buf, offset, length);
        if (cur == null || blockEnd(s)) return;
        String name = s, op = "", value = "";
        // The first '=' splits name from value, and a '~' or '|' right before it forms a
        // two-character operator. Example: "lang|=en" gives name "lang", op "|=" and value "en".
        int eq = s.indexOf('=');
        if (eq >= 0) {
            name = s.substring(0, eq);
            op = "=";
            if (eq > 0 && (s.charAt(eq - 1) == '~' || s.charAt(eq - 1) == '|')) {
                op = s.substring(eq - 1, eq + 1);
                name = s.substring(0, eq - 1);
            }
            value = s.substring(eq + 1).trim();
            int n = value.length();
            // When the value starts with a quote, its first and last characters are removed: "'x
            // y'" becomes "x y".
            if (n >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\''))
                value = value.substring(1, n - 1);
        }
        if (cur.attrs == null) cur.attrs = new Vector();
        cur.attrs.addElement(new String[]{name.trim(), op, value});
        cur.empty = false;
        // Attributes weigh the same as classes in the packed specificity.
        cur.specificity += 1 << 8;
    }

    public void classSelector(char[] buf, int offset, int length) {
        String s = new String(buf, offset, length);
        if (cur == null || blockEnd(s)) return;
        if (cur.classes == null) cur.classes = new Vector();
        cur.classes.addElement(s);
        cur.empty = false;
        cur.specificity += 1 << 8;
    }

    public void pseudoSelector(char[] buf, int offset, int length) {
        String s = new String(buf, offset, length).toLowerCase();
        if (cur == null || blockEnd(s)) return;
        cur.empty = false;
        // before and after are kept as pseudo-elements; matchingDecls files their rules apart from
        // the element's own.
        if (s.equals("before") || s.equals("after")) {
            cur.pseudoElement = s;
            cur.specificity += 1;
        } else {
            if (s.equals("link")) cur.link = true;
            else cur.never = true;
            // Even a pseudo-class that never matches adds class-level specificity.
            cur.specificity += 1 << 8;
        }
    }

    public void idSelector(char[] buf, int offset, int length) {
        String s = new String(buf, offset, length);
        if (cur == null || blockEnd(s)) return;
        cur.id = s;
        cur.empty = false;
        // Each id part adds 1<<16, the highest of the three specificity fields.
        cur.specificity += 1 << 16;
    }

    public void startDeclBlock() {
        // A new list for each block; every selector of the group shares it in endDeclBlock.
        decls = new Vector();
    }

    public void endDeclBlock() {
        // An empty or skipped block files no rules, but the selectors are still cleared below.
        if (skipDepth == 0 && decls != null && decls.size() > 0) {
            for (int i = 0; i < selectors.size(); i++) {
                Simple s = (Simple) selectors.elementAt(i);
                long spec = 0;
                boolean ok = true;
                // Sums the specificity of every compound in the chain: "ul li.x" gives 1 + 1 +
                // 0x100 = 0x102.
                for (Simple p = s; p != null; p = p.prev) {
                    spec += p.specificity;
                    // a pseudo-element only ends a selector
                    if (p != s && p.pseudoElement != null) ok = false;
                }
                // A selector with a pseudo-element before its last compound is dropped entirely.
                if (!ok) continue;
                Rule r = new Rule();
                r.sel = s;
                r.decls = decls;
                // order++ gives each selector of a group its own position, so "h1, h2 {...}" files
                // two ranks one apart.
                r.rank = ((author ? 1L : 0L) << 62) | (spec << 32) | order++;
                rules.addElement(r);
            }
        }
        // Cleared whether or not rules were filed, so the next group starts empty.
        selectors.removeAllElements();
        decls = null;
    }

    public void resetSelector() {
        // Drops the whole group collected so far along with the compound in progress.
        selectors.removeAllElements();
        cur = null;
    }

    public void declaration(char[] buf, int propOffset, int propLength,
                            int valueOffset, int valueLength) {
        // Declarations outside a block or inside a skipped block are ignored.
        if (decls == null || skipDepth != 0) return;
        CSSDecl d = CSSLookup.parseDeclaration(sd.fontCache, buf, propOffset, propLength,
                valueOffset, valueLength);
        // One property can yield a chain of CSSDecl through next; each is added in chain order.
        for (; d != null; d = d.next) decls.addElement(d);
    }

    // --- cascade

    /**
     * Applies the declarations of the rules that match e, in cascade order, then those of
     * its style attribute.
     */
    void applyStyle(DElement e, CSSAttribs a) {
        // Element rules only; with pseudo null the result is never null.
        Vector all = matchingDecls(e, null);
        // The inline declarations are appended after every rule declaration, so apply runs them
        // last whatever the ranks.
        String style = e.getAttribute(105);
        if (style != null && style.length() > 0) {
            CSSInlineBuilder b = new CSSInlineBuilder(sd);
            CSSLex lex = new CSSLex();
            lex.setLexCallback(b);
            lex.parseInlineDeclaration(style);
            // the builder puts later declarations first
            Vector inline = new Vector();
            // Inserting each at index 0 reverses the builder's chain back into source order: for
            // "color:red;color:blue" the chain starts with blue, and the list ends with it.
            for (CSSDecl d = b.getDeclarations(); d != null; d = d.next)
                inline.insertElementAt(d, 0);
            for (int i = 0; i < inline.size(); i++) all.addElement(inline.elementAt(i));
        }
        apply(a, all);
    }

    /**
     * The style of e's :before or :after ("before" or ":before"), null when no rule gives
     * e one.
     */
    CSSAttribs getPseudoStyle(DElement e, String pseudo, CSSAttribs elementStyle) {
        while (pseudo.startsWith(":")) pseudo = pseudo.substring(1);
        // Matched lower-cased, as pseudoSelector stored it.
        Vector all = matchingDecls(e, pseudo.toLowerCase());
        // Null means no rule names this pseudo-element for e, so the caller gets null rather than
        // an empty style.
        if (all == null) return null;
        // The pseudo-element style is built on the element's style, then its own declarations are
        // applied.
        CSSAttribs a = new CSSAttribs(sd.fontCache, elementStyle);
        apply(a, all);
        return a;
    }

    /** font-size first, for the em lengths */
    private static void apply(CSSAttribs a, Vector all) {
        for (int i = 0; i < all.size(); i++) {
            CSSDecl d = (CSSDecl) all.elementAt(i);
            // The first pass applies only font-size, so em lengths in the second pass see the
            // final font size; each pass keeps the cascade order of all.
            if (d.id == CSSLookup.P_FONT_SIZE) a.applyOne(d);
        }
        for (int i = 0; i < all.size(); i++) {
            CSSDecl d = (CSSDecl) all.elementAt(i);
            if (d.id != CSSLookup.P_FONT_SIZE) a.applyOne(d);
        }
    }

    /**
     * The declarations of the rules for e (pseudo null) or its pseudo-element, lowest
     * rank first; null when a pseudo-element has no rule.
     */
    private Vector matchingDecls(DElement e, String pseudo) {
        Vector matched = new Vector();
        for (int i = 0; i < rules.size(); i++) {
            Rule r = (Rule) rules.elementAt(i);
            String pe = r.sel.pseudoElement;
            // An element request takes only rules without a pseudo-element; a pseudo request takes
            // only rules with exactly that one.
            if (pseudo == null ? pe != null : !pseudo.equals(pe)) continue;
            if (!matches(r.sel, e)) continue;
            // Insertion sort by rank: each rule moves left past higher ranks only, so ranks 5, 9
            // and then 7 end as 5, 7, 9.
            int j = matched.size();
            while (j > 0 && ((Rule) matched.elementAt(j - 1)).rank > r.rank) j--;
            matched.insertElementAt(r, j);
        }
        // An element with no matches still gets an empty list; only a pseudo-element reports no
        // match as null.
        if (pseudo != null && matched.size() == 0) return null;
        Vector all = new Vector();
        for (int i = 0; i < matched.size(); i++) {
            Vector d = ((Rule) matched.elementAt(i)).decls;
            // Declarations are flattened rule by rule, lowest rank first, so later entries come
            // from higher-ranked rules.
            for (int j = 0; j < d.size(); j++) all.addElement(d.elementAt(j));
        }
        return all;
    }

    private static boolean matches(Simple s, DElement e) {
        // The rightmost compound is tested on e itself before any combinator is followed.
        if (!matchesCompound(s, e)) return false;
        if (s.prev == null) return true;
        if (s.combinator == '>') {
            // Child: the parent must be a DElement matching the earlier chain; a parent of another
            // kind, such as the document, fails.
            return e.parent instanceof DElement && matches(s.prev, (DElement) e.parent);
        }
        if (s.combinator == '+') {
            // Adjacent sibling: text and other non-element nodes before e are skipped to reach the
            // nearest preceding element.
            Node n = e.getPreviousSibling();
            while (n != null && !(n instanceof DElement)) n = n.getPreviousSibling();
            return n != null && matches(s.prev, (DElement) n);
        }
        // Descendant: every element ancestor is tried, nearest first, recursing with the earlier
        // chain on each.
        for (DNode p = e.parent; p instanceof DElement; p = p.parent)
            if (matches(s.prev, (DElement) p)) return true;
        return false;
    }

    private static boolean matchesCompound(Simple s, DElement e) {
        // A compound with an unsupported pseudo-class never matches.
        if (s.never) return false;
        if (s.type != null) {
            String name = e.getNodeName();
            // Text up to the first colon of the node name is ignored, so type "svg" matches an
            // element named "x:svg".
            int colon = name.indexOf(':');
            if (colon >= 0) name = name.substring(colon + 1);
            if (!s.type.equalsIgnoreCase(name)) return false;
        }
        // An exact, case-sensitive comparison with attribute 50.
        if (s.id != null && !s.id.equals(e.getAttribute(50))) return false;
        if (s.classes != null) {
            String cl = e.getAttribute(21);
            // Fails on elements without attribute 21; each listed class must be a separate word of
            // it.
            if (cl == null) return false;
            for (int i = 0; i < s.classes.size(); i++)
                if (!hasWord(cl, (String) s.classes.elementAt(i))) return false;
        }
        // :link needs attribute 46 to be present; any value counts.
        if (s.link && e.getAttribute(46) == null) return false;
        if (s.attrs != null) {
            for (int i = 0; i < s.attrs.size(); i++) {
                String[] a = (String[]) s.attrs.elementAt(i);
                // Presence is required for every operator, including the bare form whose op is
                // empty.
                if (!e.hasAttribute(a[0])) return false;
                String v = e.getAttribute(a[0]);
                if (a[1].equals("=") && !a[2].equals(v)) return false;
                if (a[1].equals("~=") && !hasWord(v, a[2])) return false;
                // Matches the exact value or the value followed by a hyphen: "en" matches "en" and
                // "en-US" but not "english".
                if (a[1].equals("|=") && !(a[2].equals(v) || v.startsWith(a[2] + "-")))
                    return false;
            }
        }
        return true;
    }

    /** w is one of the space separated words of list */
    private static boolean hasWord(String list, String w) {
        // An empty or all-blank list yields no tokens and gives false.
        StringTokenizer st = new StringTokenizer(list, " \t\r\n\f");
        while (st.hasMoreTokens())
            if (st.nextToken().equals(w)) return true;
        return false;
    }
}
