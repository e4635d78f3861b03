/*
 * Collects the declarations of one inline style as CSSLex reports them, ignoring every selector,
 * block and at-rule callback. Each declaration callback parses the property and value into a
 * CSSDecl chain and prepends it to a shared list. getDeclarations hands that list over and clears
 * it.
 */
package ice.pilots.html4;

/**
 * Acts as a callback for CSSLex,
 * builds a list of CSSDecl for all
 * declarations in an inline style
 */
class CSSInlineBuilder implements CSSLexCallback {

    private StormData sdata;
    private CSSDecl firstDecl = null;

    CSSInlineBuilder(StormData sdata) {
        this.sdata = sdata;
    }

    // returns the newly generated declarations
    // and clears up after itself
    CSSDecl getDeclarations() {
        CSSDecl d = firstDecl;
        firstDecl = null;
        return d;
    }

    public void startStylesheet() {
    }

    public void endStylesheet() {
    }

    public void atRule(char[] buf, int offset, int length) {
    }

    public void startBlock() {
    }

    public void endBlock() {
    }

    public void startSelector() {
    }

    public void endSelector() {
    }

    public void selectorCombinator(char c) {
    }

    public void typeSelector(char[] buf, int offset, int length, int prefixLength) {
    }

    public void attributeSelector(char[] buf, int offset, int length) {
    }

    public void classSelector(char[] buf, int offset, int length) {
    }

    public void pseudoSelector(char[] buf, int offset, int length) {
    }

    public void idSelector(char[] buf, int offset, int length) {
    }

    public void startDeclBlock() {
    }

    public void endDeclBlock() {
    }

    public void resetSelector() {
    }

    public void declaration(char[] buf, int propOffset, int propLength,
                            int valueOffset, int valueLength) {
        CSSDecl d = CSSLookup.parseDeclaration(sdata.fontCache, buf,
                propOffset, propLength, valueOffset, valueLength);
        if (d != null) {
            CSSDecl dd;
            // Walks to the tail of the new chain so the existing list can be linked after it. Each
            // chain keeps its own order, but for a style with a then b, b's chain comes before
            // a's.
            for (dd = d; dd.next != null; dd = dd.next) ;
            dd.next = firstDecl;
            firstDecl = d;
        }
    }
}
