/*
 * Tokenizes CSS text held wholly in memory and reports at-rules, selectors and declarations to a
 * CSSLexCallback in document order. parse reads the whole source into buf. A top-level loop then
 * dispatches on the current character to helpers that share the cursor pos and the last-read
 * character c. parseInlineDeclaration runs only the declaration parser over a string, with no
 * stylesheet or block callbacks. parse needs a callback set first.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Performs lexical analysis on a stylesheet
 * Notifies the results to a CSSLexCallback
 * <p/>
 * Also allows parsing of individual lists of declarations
 */
class CSSLex {

    private Reader reader = null;
    private InputStream inputStream = null;
    private char buf[] = null;

    private int pos = 0;
    private int numRead = 0;
    /**
     * Last character examined; callers test it after a helper returns to choose the next step.
     */
    private char c = 0;

    /**
     * Counts at-rule blocks opened by '{' and not yet closed. A top-level '}' ends one only while
     * this is positive; otherwise the brace is just skipped.
     */
    private int openedBlocks = 0;
    private CSSLexCallback callback = null;

    /**
     * Matched backwards against the end of a value. Matching is exact and case-sensitive, so "!
     * important" with a space stays part of the value.
     */
    private static final char[] important =
            {'!', 'i', 'm', 'p', 'o', 'r', 't', 'a', 'n', 't'};

    public CSSLex() {
    }

    public void setLexCallback(CSSLexCallback cback) {
        callback = cback;
    }

    void setReader(Reader reader) {
        this.reader = reader;
    }

    /**
     * Reads declarations until parseDeclaration returns false. That happens at end of input, at a
     * '}', after a value with no ';' following it, or at a name with no ':' or '='. buf is dropped
     * afterwards so the string's copy is not kept.
     */
    public void parseInlineDeclaration(String s) {
        buf = s.toCharArray();
        openedBlocks = 0;
        pos = 0;
        numRead = buf.length;
        while (parseDeclaration()) ;
        buf = null;
    }

    public void parse() throws IOException {
        loadData();
        if (buf == null) return;
        callback.startStylesheet();
        openedBlocks = 0;
        pos = 0;
        numRead = buf.length;
        int oldPos = 0;
        // Each pass handles one construct starting at pos: whitespace, a comment, an at-rule, a
        // closing brace, HTML comment markers, or else a selector group with its declaration
        // block.
        while (pos < numRead) {
            c = buf[pos];
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f')
                skipWhitespaceChars();
            else if (c == '/' && nextIs('*')) {
                skipComment();
            } else if (c == '/' && nextIs('/')) {
                skipLine();
            } else if (c == '@') {
                parseAtRule();
            } else if (c == '}') {
                if (openedBlocks > 0) {
                    --openedBlocks;
                    callback.endBlock();
                }
                pos++;
            } else if (c == '<' && nextIs('!')) {
                // Skips four characters, the length of "<!--".
                pos += 4;
            } else if (c == '-' && nextIs('-')) {
                // Skips three characters, as in "-->", and tells the callback to discard any
                // partial selector.
                pos += 3;
                callback.resetSelector();
            } else {
                parseSelector();

                // parseSelector stops with c on '{' when a block follows. The final pos++ steps
                // over the character that ended the declarations, normally the '}'.
                if (c == '{') {	// if we have a declaration
                    callback.startDeclBlock();
                    pos++;
                    while (parseDeclaration()) ;
                    callback.endDeclBlock();
                    pos++;
                }
            }
            // Guarantees progress: if no branch moved pos, one character is dropped, so text that
            // no branch consumes cannot loop forever.
            if (oldPos == pos) pos++;
            oldPos = pos;
        }
        callback.endStylesheet();
    }

    private void skipComment() {
        pos += 2;
        while (pos < numRead) {
            c = buf[pos];
            if (c == '*' && pos + 1 < numRead && buf[pos + 1] == '/') {
                pos += 2;
                if (pos < numRead) c = buf[pos];
                return;	// end of comment found
            }
            pos++;
        }
    }

    /**
     * Consumes through the line end, treating "\r\n" as one break.
     */
    private void skipLine() {
        while (pos < numRead) {
            c = buf[pos];
            if (c == '\n' || c == '\r' || c == '\f') {
                pos++;
                if (c == '\r' && pos < numRead && buf[pos] == '\n') pos++;
                if (pos < numRead) c = buf[pos];
                return;	// end of line found
            }
            pos++;
        }
    }

    private void skipWhitespaceChars() {
        while (pos < numRead) {
            c = buf[pos];
            if (c != ' ' && c != '\t'
                    && c != '\n' && c != '\r' && c != '\f') break;
            pos++;
        }
    }

    private void parseAtRule() {
        int startPos = pos;
        while (pos < numRead) {
            c = buf[pos];
            if (c == ';' || c == '{') break;
            else if (c == '\'' || c == '"')
                skipString();
            else
                pos++;
        }
        callback.atRule(buf, startPos + 1, pos - startPos - 1);
        if (c == '{') {
            openedBlocks++;
            callback.startBlock();
        }
        pos++;
    }

    /**
     * After each simple selector, c decides what follows. '{' ends the group, '+' or '>' is
     * reported as a combinator, and ',' closes this selector and starts the next. Anything else
     * means plain whitespace separated them, reported as ' '. For "div p, a > b {" the callback
     * sees div, ' ', p, end, start, a, '>', b, end. A "--" returns at once, leaving it for the
     * top-level loop.
     */
    private void parseSelector() {
        callback.startSelector();
        while (pos < buf.length - 1) {
            parseSimpleSelector();
            skipWhitespaceChars();
            if (c == '/' && nextIs('*')) {
                skipComment();
            }
            if (c == '/' && nextIs('/')) {
                skipLine();
            }
            if (c == '-' && nextIs('-')) {
                return;
            }
            if (c == '{') break;	// selector sequence ends here
            else if (c == '+' || c == '>') {
                callback.selectorCombinator(c);
                pos++;
                skipWhitespaceChars();
                if (c == '/' && nextIs('*')) {
                    skipComment();
                }
                if (c == '/' && nextIs('/')) {
                    skipLine();
                }
            } else if (c == ',') {
                callback.endSelector();
                pos++;
                callback.startSelector();
                skipWhitespaceChars();
                if (c == '/' && nextIs('*')) {
                    skipComment();
                }
                if (c == '/' && nextIs('/')) {
                    skipLine();
                }
            } else
                callback.selectorCombinator(' ');
            // default combinator is simply whitespace
        }
        callback.endSelector();
    }

    /**
     * Reads a type name up to whitespace, a combinator, ',' or '{', after which nothing more
     * belongs to this compound. It also stops at '.', '#', '[' or ':', where qualifiers follow.
     * For "a.x#y:hover" the callback gets type a, class x, id y and pseudo hover.
     */
    private void parseSimpleSelector() {
        int startPos = pos, prefixLength = 0;
        boolean simpleSelectorDone = false;
        while (pos < numRead) {
            c = buf[pos];
            if (c == ' ' ||
                    c == '\t' ||
                    c == '\r' ||
                    c == '\n' ||
                    c == '\f') {
                simpleSelectorDone = true;
                break;
            } else if (c == '+' || c == '>') {
                simpleSelectorDone = true;
                break;
            } else if (c == ',') {
                simpleSelectorDone = true;
                break;
            } else if (c == '{') {
                simpleSelectorDone = true;
                break;
            } else if (c == '.' || c == '#' || c == '[' || c == ':') {
                break;
            } else if (c == '|') {
                // Prefix length including the bar, so "svg|rect" gives 4.
                prefixLength = pos - startPos + 1;
            } else if (c == '-' && pos + 1 < numRead && buf[pos + 1] == '-') {
                return;
            }

            pos++;
        }
        if (startPos < pos) {
            callback.typeSelector(buf, startPos, pos - startPos, prefixLength);
        }
        if (simpleSelectorDone) return;	// from the above loop

        // Each pass reads one qualifier. The loop ends at '{', ',' or any other character such as
        // whitespace, leaving c on it for parseSelector.
        while (pos < numRead) {
            if (c == '/' && nextIs('*')) {
                skipComment();
            }
            if (c == '/' && nextIs('/')) {
                skipLine();
            }
            if (c == '{' || c == ',') {
                break;
            } else if (c == '.') {
                pos++;
                startPos = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ' ' || c == '\t' || c == '\r' ||
                            c == '\n' || c == '\f' || c == '+' ||
                            c == '>' || c == '.' || c == '#' ||
                            c == '[' || c == '/' || c == '{' ||
                            c == ',' || c == ':') break;
                    pos++;
                }
                if (pos > startPos)
                    callback.classSelector(buf, startPos, pos - startPos);
            } else if (c == '#') {
                pos++;
                startPos = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ' ' || c == '\t' || c == '\r' ||
                            c == '\n' || c == '\f' || c == '+' ||
                            c == '>' || c == '.' || c == '#' ||
                            c == '[' || c == '/' || c == '{' ||
                            c == ',' || c == ':') break;
                    pos++;
                }
                if (pos > startPos)
                    callback.idSelector(buf, startPos, pos - startPos);
            } else if (c == ':') {
                pos++;
                startPos = pos;
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ' ' || c == '\t' || c == '\r' ||
                            c == '\n' || c == '\f' || c == '+' ||
                            c == '>' || c == '.' || c == '#' ||
                            c == '[' || c == '/' || c == '{' ||
                            c == ',' || c == ':') break;
                    pos++;
                }
                if (pos > startPos) callback.pseudoSelector(buf, startPos, pos - startPos);
            } else if (c == '[') {
                pos++;
                startPos = pos;
                // Attribute text runs to the first ']' outside quotes, so [title='a]b'] reports
                // title='a]b' without the brackets.
                while (pos < numRead) {
                    c = buf[pos];
                    if (c == ']') break;
                    else if (c == '\'' || c == '"') skipString();
                    else pos++;
                }
                if (pos > startPos) callback.attributeSelector(buf, startPos, pos - startPos);
                pos++;
                if (pos < numRead) c = buf[pos];
            } else break;
        }
    }


    /**
     * Returns true when another declaration may follow a ';'. Returns false at end of input, at
     * '}', when a value ends without ';', or when no ':' or '=' follows the name; in that last
     * case nothing is reported.
     */
    private boolean parseDeclaration() {
        skipWhitespaceChars();
        while (c == '/' && nextIs('*')) {
            skipComment();
            skipWhitespaceChars();
        }
        while (c == '/' && nextIs('/')) {
            skipLine();
            skipWhitespaceChars();
        }
        if (pos >= numRead) return false;
        if (c == '}') return false;		// no more declarations in this block
        if (c == ';') {
            pos++;
            return true;		// skip to beginning of next declaration
        }

        // The name ends at whitespace, '/', ':' or '='. If input ends inside it, nothing is
        // reported.
        int nameOffset = pos;
        while (pos < numRead) {
            c = buf[pos];
            if (c == ' ' || c == '\t' || c == '\r' ||
                    c == '\n' || c == '\r' || c == '\f' ||
                    c == '/' || c == ':' || c == '=') {
                break;
            }
            pos++;
        }
        if (pos >= numRead) return false;
        int nameLength = pos - nameOffset;

        // Any run of ':' and '=' mixed with whitespace and comments counts as the separator, so
        // "color = red" and "color:: red" both work.
        boolean colonFound = false;

        // both ':' and '=' separate the name from the value

        while (pos < numRead) {
            c = buf[pos];
            if (c == ':' || c == '=') {
                colonFound = true;
                pos++;
            } else if (c == '/' && nextIs('*')) {
                skipComment();
            } else if (c == '/' && nextIs('/')) {
                skipLine();
            } else if (c == ' ' || c == '\t' || c == '\n'
                    || c == '\r' || c == '\f') {
                pos++;
            } else break;
        }


        if (pos < numRead && colonFound) {
            int valueOffset = pos;

            // A ';' inside a quoted value does not end it.
            while (pos < numRead) {
                c = buf[pos];
                if (c == '}' || c == ';') {
                    break;
                } else if (c == '\'' || c == '"') skipString();
                else pos++;
            }
            if (pos > numRead) return false;

            // strip a trailing '!important'
            int pp = pos;
            while (pp > valueOffset && buf[pp - 1] <= ' ') --pp;
            int restore = pp;
            // Compares from the end of the value backwards, after its trailing whitespace; on a
            // mismatch pp is reset so nothing is stripped. For example, "red !important" ends up
            // as "red" once trailing whitespace is trimmed below.
            while (pp > valueOffset) {
                --pp;
                if (buf[pp] != important[important.length - (restore - pp)]) {
                    pp = restore;
                    break;
                }
                if (restore - pp >= important.length) break;
            }

            // trim trailing whitespace
            while (pp > valueOffset) {
                --pp;
                char t = buf[pp];
                if (t != ' ' && t != '\t' && t != '\r'
                        && t != '\n' && t != '\f') {
                    ++pp;
                    break;
                }
            }

            // An empty value is not reported. Returning true while input remains lets the next
            // call find the ';' or '}' still at pos and handle it.
            if (pp == valueOffset) return pp < numRead;
            int valueLength = pp - valueOffset;


            char firstValueChar = buf[valueOffset];
            char lastValueChar = buf[valueOffset + valueLength - 1];
            // One pair of matching quotes around the whole value is removed, so 'Times' is
            // reported as Times. Mismatched quotes and a lone quote character are kept.
            if (valueLength >= 2
                    && ((firstValueChar == '\'' && lastValueChar == '\'')
                    || (firstValueChar == '"' && lastValueChar == '"'))) {
                callback.declaration(buf, nameOffset, nameLength,
                        valueOffset + 1, valueLength - 2);
            } else {
                callback.declaration(buf, nameOffset, nameLength,
                        valueOffset, valueLength);
            }
            // c is the ';' or '}' that ended the value. Only a ';' is consumed; a '}' is left for
            // the caller.
            if (c == ';') {
                pos++;
                return true;	// skip to beginning of next declaration
            }
            return false;		// no more declarations in this block
        } else {
            return false;
        }
    }

    /**
     * Peeks one character ahead without moving pos; false at end of input.
     */
    private boolean nextIs(char ch) {
        return pos + 1 < numRead && buf[pos + 1] == ch;
    }

    /**
     * Skips a quoted string starting at the current position.
     */
    private void skipString() {
        // Only a quote of the same kind as the opening one closes it; the other kind is text
        // inside it, so "Bob's" ends after the final ". Stops at end of input if the string never
        // closes. pos is left just past the closing quote. The field c is not updated, so callers
        // reread buf[pos].
        char q = buf[pos];
        if (q != '\'' && q != '"') return;
        for (pos++; pos < numRead; ) {
            if (buf[pos++] == q) return;
        }
    }

    /**
     * Reads the whole source into a buffer that starts at 2048 and doubles whenever it fills, then
     * copies exactly the characters read into buf. The source is closed and released afterwards.
     */
    private void loadData() throws IOException {
        pos = 0;
        if (reader != null) {
            char[] tmp = new char[2048];
            int r;
            while ((r = reader.read(tmp, pos, tmp.length - pos)) > 0) {
                pos += r;
                if (pos == tmp.length) {
                    char[] tt = new char[tmp.length * 2];
                    System.arraycopy(tmp, 0, tt, 0, tmp.length);
                    tmp = tt;
                }
            }
            buf = new char[pos];
            System.arraycopy(tmp, 0, buf, 0, pos);
            reader.close();
            reader = null;
        } else {
            byte[] tmp = new byte[2048];
            int r;
            while ((r = inputStream.read(tmp, pos, tmp.length - pos)) > 0) {
                pos += r;
                if (pos == tmp.length) {
                    byte[] tt = new byte[tmp.length * 2];
                    System.arraycopy(tmp, 0, tt, 0, tmp.length);
                    tmp = tt;
                }
            }
            inputStream.close();
            buf = new char[pos];
            // Each byte becomes one char by a plain cast, with no character set decoding.
            for (int i = 0; i < pos; i++) buf[i] = (char) tmp[i];
            inputStream = null;
        }
    }
}
