package ice.pilots.html4;

import ice.debug.Debug;

/**
 * Stores the LineBox of output from the current chunk(s) on a line
 */
public class LineBox {

    /**
     * The inherited contentHeight that is used for calculating
     * lineparams for things like superscript, subscript and text-top/bottom
     */
    public int _inheritedContentHeight;

    /**
     *  Tracks whether we've normalized the lineBox or not.
     */
    boolean _normalized;

    /**
     * The normalized Baseline
     */
    private int normalizedBaseline;

    /**
     * The placement data for each chunk on the line
     */
    private LineMetricValue[] _chunks;

    /**
     * The initial size of _chunks
     */
    private static final int CHUNK_ALLOCATION = 3;


    // Tracks the origin at the top of the lineBox.  The origin will be moved
    // after normalization.
    private int _topOfLineBox   = Integer.MAX_VALUE;

    // Tracks the bottom of the lineBox
    private int _bottomOfLineBox  = Integer.MIN_VALUE;


    // Used for superscript/subscript hack
    private int _superscriptHackValue;
    private int _subscriptHackValue;

    // Number of used entries in _chunks
    private int _lmIndex;

    static int _passes; //just for debugging
    static int _expansions;


    /**
     * Starts with room for three chunks; treatInlineBox doubles the array when it fills, so 3
     * grows to 6, then 12.
     */
    LineBox() {
        _chunks = new LineMetricValue[ CHUNK_ALLOCATION ];
    }

    /**
     * Records one inline box's vertical extent relative to the baseline (negative is above) and
     * widens the line box to cover it. Each call must come before doneLine, which turns these
     * offsets into offsets from the line box top.
     */
    void treatInlineBox(long aLineParameters, int aBoxId, int aVerticalAlignment) {

        // A zero parameter word means the box has no metrics, so nothing is recorded and it never
        // appears in _chunks.
        if (aLineParameters == 0L)
            return;

        LineMetricValue cv = new LineMetricValue();
        cv.boxId  = aBoxId;
        cv.verticalAlign = aVerticalAlignment;

        // Get the unwrapped line parameters
        int lineHeight = CSSBox.unwrapLineHeight(aLineParameters);
        int ascent     = CSSBox.unwrapAscent(aLineParameters);
        int descent    = CSSBox.unwrapDescent(aLineParameters);

        // A zero line height falls back to the content height, which makes the half-leading below
        // zero.
        if (lineHeight == 0)
            lineHeight  = ascent + descent;

        int halfLeading = 0;

        // Half-leading is half of content height minus line height. For ascent 12, descent 4 and
        // line height 20 it is round(-4/2) = -2, so the inline box sticks out 2 past the content
        // on each side.
        if (lineHeight > 0)
            halfLeading = Math.round((ascent + descent - lineHeight) / 2f);

        switch (aVerticalAlignment) {

            // (ref 9.6 (2)  The top of the box is aligned
            // with the top of the Line Box
            case CSSLookup.TOP:
                // Top-aligned boxes are laid out from 0 and are not counted in the line box top or
                // bottom here; doneLine only lets them push the bottom down.
                cv.topOfContent    = -halfLeading;
                cv.topOfInline     = 0;
                cv.bottomOfInline  = lineHeight;
                cv.bottomOfContent =  cv.bottomOfInline + halfLeading;
                break;

            // (ref 9.6 (3)) The bottom of the box is aligned
            // with the bottom of the Line Box
            case CSSLookup.BOTTOM:
                // Bottom-aligned boxes are also left out of the running extent here; doneLine
                // grows the top to fit them and then moves them onto the bottom edge.
                cv.topOfContent    = -ascent;
                cv.topOfInline     =  cv.topOfContent + halfLeading;
                cv.bottomOfInline  = cv.topOfInline + lineHeight;
                cv.bottomOfContent = descent;
                break;

            // (ref 9.6 (1)) The baseline matches the Line Boxes
            case CSSLookup.BASELINE:
                cv.topOfContent    = -ascent;
                cv.topOfInline     = cv.topOfContent + halfLeading;
                cv.bottomOfInline  = cv.topOfInline + lineHeight;
                cv.bottomOfContent = descent;

                if (cv.topOfInline < _topOfLineBox)
                    _topOfLineBox = cv.topOfInline;
                if (cv.bottomOfInline > _bottomOfLineBox)
                    _bottomOfLineBox = cv.bottomOfInline;
                break;

            // (ref 9.6 (4)) Aligns the baseline of the box with
            // the subscript baseline of the line box (if the
            // line box has one)
            case CSSLookup.SUB:

            // (ref 9.6 (5)) Aligns the baseline of the box with
            // the superscript baseline of the line box (if the
            // line box has one)
            case CSSLookup.SUPER: {
                    // Sub and superscript shift by a quarter of the inherited content height. Only
                    // the last such box's value is kept, and every sub or superscript chunk on the
                    // line gets that shift in doneLine.
                    int value = _inheritedContentHeight / 4;
                    if (aVerticalAlignment == CSSLookup.SUPER)
                        _superscriptHackValue = value;
                    else
                        _subscriptHackValue = value;

                    cv.topOfContent     = -ascent;
                    cv.topOfInline      = cv.topOfContent + halfLeading;
                    cv.bottomOfInline   = cv.topOfInline + lineHeight;
                    cv.bottomOfContent  = descent;

                    if (cv.bottomOfInline > _bottomOfLineBox)
                        _bottomOfLineBox = cv.bottomOfInline;

                    if (cv.topOfInline < _topOfLineBox)
                        _topOfLineBox = cv.topOfInline;

                    break;
                }

            // (ref 9.6 (6)) Aligns the top of the box and line
            // box with top of the text of the parent and the
            // bottom of the line box and text of the parent.
            case CSSLookup.TEXT_TOP:
                // Text-top puts the content top four fifths of the inherited content height above
                // the baseline. A height of 20 gives -16.
                cv.topOfContent    = -Math.round(_inheritedContentHeight * 4f / 5f);
                cv.topOfInline     = cv.topOfContent + halfLeading;
                cv.bottomOfInline  = cv.topOfInline + lineHeight;
                cv.bottomOfContent = cv.bottomOfInline + halfLeading;

                if (cv.bottomOfInline > _bottomOfLineBox)
                    _bottomOfLineBox = cv.bottomOfInline;
                if (cv.topOfInline < _topOfLineBox)
                    _topOfLineBox = cv.topOfInline;
                break;

            // (ref 9.6 (7) ) The midpoint of box is at the
            // baseline plus 1/2 of the x-height.
            // TODO: Is this supposed to consider the baseline
            //       of the parent or currentline?
            case CSSLookup.MIDDLE: {
                    int height = ascent + descent;

                    // Middle puts the box midpoint one third of the inherited height above the
                    // baseline. With no inherited height it uses a fifth of the box height
                    // instead, in integer division, so a 10-high box gives top -(2) - (5) = -7.
                    if (_inheritedContentHeight != 0)
                        cv.topOfContent = Math.round(-(_inheritedContentHeight / 3f) - (height / 2f));
                    else
                        cv.topOfContent = Math.round(-(height / 5)-(height / 2));
                    cv.topOfInline = cv.topOfContent + halfLeading;
                    cv.bottomOfInline = cv.topOfInline + lineHeight;
                    cv.bottomOfContent = cv.bottomOfInline + halfLeading;

                    if (cv.topOfInline < _topOfLineBox)
                        _topOfLineBox = cv.topOfInline;
                    if (cv.bottomOfInline > _bottomOfLineBox)
                        _bottomOfLineBox = cv.bottomOfInline;
                    break;
                }

            // (ref 9.6 (8)) An arbitrary percent override
            case CSSLookup.VALIGN_PERCENT:
                // The percent case always puts the inline bottom a quarter of the inherited height
                // below the baseline and builds upward from there.
                cv.bottomOfInline = Math.round(_inheritedContentHeight/4f);
                cv.bottomOfContent = cv.bottomOfInline + halfLeading;
                cv.topOfInline = cv.bottomOfInline - lineHeight;
                cv.topOfContent = cv.topOfInline - halfLeading;

                if (cv.topOfInline < _topOfLineBox)
                    _topOfLineBox = cv.topOfInline;
                if (cv.bottomOfInline > _bottomOfLineBox)
                    _bottomOfLineBox = cv.bottomOfInline;
                break;

            default:
                // An unsupported alignment still records the chunk, with all offsets left at their
                // default values.
                if (Debug.trace) Debug.trace("Unsupported Vertical-align parameter: " + aVerticalAlignment);
                break;
        }

        _passes++;
        // The array is full, so it doubles before the append.
        if (_lmIndex == _chunks.length) {
            LineMetricValue[] newChunks = new LineMetricValue[_chunks.length*2];
            System.arraycopy(_chunks,0,newChunks,0,_chunks.length);
            _chunks = newChunks;
            _expansions++;
        }

        _chunks[_lmIndex++] = cv;
    }

    /**
     * Normalizes the line so the top sits at 0, the baseline is at normalizedBaseline, and
     * _bottomOfLineBox holds the full height. It must run once, after the last treatInlineBox
     * call. A second run would shift the chunks again.
     */
    public void doneLine() {

        // An empty line is set to zero height so getLineParameters does not report the
        // MIN_VALUE/MAX_VALUE sentinels.
        if (_lmIndex == 0) {
            _bottomOfLineBox = 0;
            _topOfLineBox    = 0;
            _normalized = true;
            return;
        }

        // With only top or bottom-aligned chunks the sentinels were never replaced; the
        // baseline extent is then empty, at 0.
        if (_topOfLineBox == Integer.MAX_VALUE) {
            _topOfLineBox    = 0;
            _bottomOfLineBox = 0;
        }

        // Grow the Line Box for bottom-aligned elements: if a box is taller
        // than the current Line Box, shift the top *up*
        for (int idx=0; idx < _lmIndex; idx++) {

            // This pass runs before the shift so that bottom-aligned boxes can raise the top
            // before any offsets are fixed.
            if (_chunks[idx].verticalAlign != CSSLookup.BOTTOM)
                continue;

            int height = _chunks[idx].bottomOfInline - _chunks[idx].topOfInline;
            if (height > (_bottomOfLineBox - _topOfLineBox))
                _topOfLineBox = _bottomOfLineBox - height;
        }

        // From here on _bottomOfLineBox is the line height measured from the top. For example, top
        // -16 and bottom 4 give 20.
        _bottomOfLineBox -= _topOfLineBox;

        // Now update the baseline coordinates once we know where the baseline
        // is going to be
        for (int idx=0; idx < _lmIndex; idx++) {

            switch (_chunks[idx].verticalAlign) {
                // percent, text-top, middle, baseline
                case CSSLookup.VALIGN_PERCENT:
                case CSSLookup.TEXT_TOP:
                case CSSLookup.MIDDLE:
                case CSSLookup.BASELINE:
                    _chunks[idx].topOfContent  -= _topOfLineBox;
                    _chunks[idx].topOfInline   -= _topOfLineBox;
                    _chunks[idx].bottomOfInline  -= _topOfLineBox;
                    _chunks[idx].bottomOfContent -= _topOfLineBox;
                    break;

                // subscript
                case CSSLookup.SUB:
                    // A subscript moves down by the hack value, because less is subtracted from
                    // it.
                    _chunks[idx].topOfContent  -= (_topOfLineBox - _subscriptHackValue);
                    _chunks[idx].topOfInline   -= (_topOfLineBox - _subscriptHackValue);
                    _chunks[idx].bottomOfInline  -= (_topOfLineBox - _subscriptHackValue);
                    _chunks[idx].bottomOfContent -= (_topOfLineBox - _subscriptHackValue);
                    break;

                // superscript
                case CSSLookup.SUPER:
                    // A superscript moves up by the hack value, because more is subtracted from
                    // it.
                    _chunks[idx].topOfContent  -= (_topOfLineBox + _superscriptHackValue);
                    _chunks[idx].topOfInline   -= (_topOfLineBox + _superscriptHackValue);
                    _chunks[idx].bottomOfInline  -= (_topOfLineBox + _superscriptHackValue);
                    _chunks[idx].bottomOfContent -= (_topOfLineBox + _superscriptHackValue);
                    break;

                // bottom
                case CSSLookup.BOTTOM:
                    // The bottom-aligned box's inline bottom is moved onto the line bottom, and
                    // the other three edges move by the same amount.
                    int adjustment = _bottomOfLineBox - _chunks[idx].bottomOfInline;
                    _chunks[idx].topOfContent  += adjustment;
                    _chunks[idx].topOfInline   += adjustment;
                    _chunks[idx].bottomOfInline  += adjustment;
                    _chunks[idx].bottomOfContent += adjustment;

                    if (_chunks[idx].bottomOfInline > _bottomOfLineBox)
                        _bottomOfLineBox = _chunks[idx].bottomOfInline;
                    break;

                // top
                case CSSLookup.TOP:
                    // A top-aligned box that is taller than the line extends the bottom. No break
                    // follows because this is the last case.
                    if (_chunks[idx].bottomOfInline > _bottomOfLineBox)
                        _bottomOfLineBox = _chunks[idx].bottomOfInline;
            }
        }

        // The old top offset, negated, is where the baseline sits below the new top at 0.
        normalizedBaseline = -_topOfLineBox;
        _topOfLineBox = 0;
        _normalized = true;

    }

    public long getLineParameters() {

        if (!_normalized)
            throw new ice.util.UnsupportedOperationException("Programmer error: LineBox not normalized");

        // Only the total height is packed into the third parameter. The first two are passed as
        // zero.
        long returnVal = CSSBox.wrapDescentAscent(0,0,_bottomOfLineBox);

        // A very negative bottom points to extents that were never set.
        if (_bottomOfLineBox < -300)
            Debug.p("Warning, uninitialized bottom of lineBox");

        return returnVal;
    }

    /**
     * Returns the content top of the first chunk with this id, or 0 if there is none. After
     * doneLine the value is relative to the line top. The loop scans the whole array and skips its
     * null tail.
     */
    public int getYDeflectionOfChunk(int aBoxId) {

        for (int idx = 0; idx < _chunks.length; idx++) {
            if ((_chunks[idx] != null) && (_chunks[idx].boxId == aBoxId))
                return _chunks[idx].topOfContent;
        }

        return 0;
    }

    public int getNormalizedBaseline() {
        if (!_normalized)
            throw new ice.util.UnsupportedOperationException("Programmer error: LineBox not normalized");

        return normalizedBaseline;
    }

}
