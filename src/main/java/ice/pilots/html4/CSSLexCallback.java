package ice.pilots.html4;

/**
 * What CSSLex reports while it reads a stylesheet or an inline style.
 * Offsets and lengths index into the lexer's buffer, which is only valid during the call.
 */
interface CSSLexCallback {

    /**
     * Every buffer range passed to the methods below must be copied before the call returns.
     */
    void startStylesheet();

    void endStylesheet();

    /** text of an @-rule without the '@', up to ';' or '{' */
    void atRule(char[] buf, int offset, int length);

    /** '{' after an @-rule */
    void startBlock();

    /** '}' closing an @-rule block */
    void endBlock();

    /** one selector of a comma separated group starts */
    void startSelector();

    void endSelector();

    /** ' ', '>' or '+' between two simple selectors */
    void selectorCombinator(char c);

    /** prefixLength counts through the last '|' of "ns|name" (0 without one) */
    void typeSelector(char[] buf, int offset, int length, int prefixLength);

    /** text between '[' and ']' */
    void attributeSelector(char[] buf, int offset, int length);

    void classSelector(char[] buf, int offset, int length);

    void pseudoSelector(char[] buf, int offset, int length);

    void idSelector(char[] buf, int offset, int length);

    /**
     * Declarations come between this and endDeclBlock. CSSLookup.parseDeclaration reads
     * buf[valueOffset - 1] to see whether quotes were taken off, so that character must still be
     * in buf.
     */
    void startDeclBlock();

    void endDeclBlock();

    /** an HTML comment end "--": drops the selector read so far */
    void resetSelector();

    /** one "name: value", the value trimmed, without "!important" and outer quotes */
    void declaration(char[] buf, int propOffset, int propLength,
                     int valueOffset, int valueLength);
}
