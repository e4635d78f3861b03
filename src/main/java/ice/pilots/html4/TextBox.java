package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.Bidi;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.accessibility.AccessibleText;

/**
 Class which extends the CSSBox class for text_node elements.  (Only the text_node element type
 is handled in this class.)
 @see CSSBox  */

class TextBox extends CSSBox
{
  // rendering font
  private Font renderingFont = null;
  // check if all glyphs are renderable
  private final static boolean checkGlyph;
  /// The text node of which this CSSBox helps render
  private DTextNode textNode;

  /** Holds the text breaks in pixels ***/
  private int[] breakOffsetInPixels;

  /**
     The width of a space character for the current font.
     When this variable is equal to 0, the break data hasn't been calculated.
   */
  private int spaceWidthInPixels = 0;

  /**
      The descent of this TextNode's font.
   */
  private int textDescent;

  /**
      The ascent of this TextNode's font.
   */
  private int textAscent;

  /** this fields contains the height of the lines for this text box. */
  private int lineHeight;

  private Vector highlightRanges;


  private static ExternalCSSBoxAssist runtimeExtension;
  private static boolean fontsReportCorrectly;
  private boolean isJavaBidi = JavaVersion.isV12orGreater();
  private static boolean ignoreEmptyTextboxes;

  private boolean isBreakUpdated = true;
  private BreakIterator sentenceInstance;
  private BreakIterator wordInstance;
  private int sentenceCount;
  private int wordCount;


  static {
    boolean check = Defs.sysPropertyBoolean("ice.pilots.html4.testallglyphs", true);
    if (!JavaVersion.isV12orGreater()) check = false;
    // Never test for glyphs before Java 1.2
    checkGlyph = check;

    String className = Defs.property("ice.pilots.html4.GraphicExtension");
    if (className != null) {
      try {
        Class addon = Class.forName(className);
        runtimeExtension = (ExternalCSSBoxAssist)addon.newInstance();
      } catch (Exception e) {
        Debug.p("Exception occured loading graphic extension class:" + e);
      }
    }
    fontsReportCorrectly = Defs.sysPropertyBoolean("ice.pilots.html4.fontsReportCorrectly");
    ignoreEmptyTextboxes = Defs.sysPropertyBoolean("ice.pilots.html4.ignoreEmptyTextboxes", false);
  }

  static ExternalCSSBoxAssist getRuntimeExtension() {
    return runtimeExtension;
  }

  /** The special CSSBox class for TextNodes. The class is used to help render TextNodes.
      @param textNode
      The TextNode this TextBox helps render.
      @param cssLayout
      The parent CSSLayout.

   */
  TextBox(DTextNode textNode, CSSLayout cssLayout) {
    super(cssLayout);
    this.textNode = textNode;
  }

  /**
   * Disposes of this CSSBox and frees all associated resources.
   */
  void dispose() {
    super.dispose();
    breakOffsetInPixels = null;
  }

  /**
      Returns whether the text underlying this text box has characters in it.

      @return true if the text has no characters in it.
   */
  boolean isEmpty() {
    return (textNode.isEmpty());
  }

  /**
      Returns the TextNode which this TextBox helps render.

      @return The TextNode this TextBox helps render.
   */
  DNode getDomNode() {
    return textNode;
  }

  /** This function calculates the break data for this TextNode if it hasn't been
      calculated yet. This function is used to break TextNodes into several different lines.
      @return The number of breaks.
   */
  int calcBreaks() {
    // spaceWidthInPixels doubles as the "breaks computed" flag; a font whose space measures 0
    // pixels would make initBreaks run on every call.
    if (spaceWidthInPixels == 0) {
      initBreaks();
    }
    return numBreaks;
  }

  /**
   *  Copies the break offsets in pixels into breaks, starting at idx.
   */
  int getBreaks(int[] breaks, int idx) {
    // The caller's array must have room for numBreaks entries from idx; calcBreaks must have run
    // first, or breakOffsetInPixels is null.
    System.arraycopy(breakOffsetInPixels, 0, breaks, idx, numBreaks);
    return numBreaks;
  }

  public void highlightArea(int startPosition, int endPosition) {
    if (highlightRanges == null) {
      highlightRanges = new Vector();
    }
    HighlightRange hr = new HighlightRange(startPosition, endPosition);
    highlightRanges.addElement(hr);
  }

  public void clearHighlights() {
    if (highlightRanges != null) {
      highlightRanges.removeAllElements();
    }
  }

  long getChunkDescentAscent (int x, int w, LineBox aLineMetrics){
    // An empty non-pre node reports 0, so it adds no height to the line; pre nodes keep their
    // metrics even when empty.
    if (!textNode.isPre && isEmpty()) {
      return 0;
    } else {
      return wrapDescentAscent(textDescent, textAscent, lineHeight);
    }
  }

  private final void initBreaks() {

    // check if we need to reverse text (tag 10 with direction flag 1)
    DElement parentElement = parentBox.element;
    if (parentElement != null) {
      if (parentElement.tagId == 10) {
        if (parentBox.css.directionFlag == 1) {
          // This reverses the node's text in place, so every offset and width below is taken on
          // the reversed characters.
          textNode.reverseText();
        }
      }
    }
    // parentBox is alway non-null
    css = parentBox.css;
    renderingFont = css.getFont();
    FontMetrics fm = css.getFontMetrics();

    if (checkGlyph) {
      // trim non-matching glyphs here first
      renderingFont = css.getTestedFont(textNode.text, 0, textNode.text.length);

      // the tested font is now set in css, refetch its metrics
      fm = css.getFontMetrics();
    }

    // This sizes breakOffsetInPixels to numBreaks, so it must run before the measuring loops below
    // write into that array.
    updateNumBreak();

    // get direct pointers to primary data
    char[] text = textNode.text;
    int    breakOffset[] = textNode.breakOffset;

    //  Creating text descents and ascents from font metrics
    textDescent = fm.getDescent();
    textAscent = fm.getAscent();

    // The real font metrics are replaced by sizes scaled from font_size, unless the
    // fontsReportCorrectly property says the font reports them correctly.
    long val = calculateCompressedFontSize (textAscent, textDescent, css);
    textDescent = unwrapDescent(val);
    textAscent = unwrapAscent(val);

    lineHeight = calculateLineHeight(css);

    spaceWidthInPixels = fm.charWidth(' ');      // space char width

    int ww = 0;

    // pre TextNodes are measured char by char, all others by chunk
    if (textNode.isPre) {

      int[] charWidth =  css.getFontCharWidths();

      int i = 0;

      // Breaks are stored as text offsets; a negative offset marks an auto-split break and is
      // negated here to get the real character position.
      for( int bi = 0; bi < numBreaks; bi++ ) {
        int epos = breakOffset[bi];
        if (epos < 0) {
          epos = -epos;
        }
        // The index i is not reset per break; each break only measures the characters since the
        // previous break, so ww stays a running total from the start of the text.
        for (; i < epos; i++) {

          // use the width table for chars it covers
          if (text[i] >= charWidth.length) {
            ww += fm.charWidth(text[i]);
          } else if (text[i] == '\n') {
            // newlines count as one pixel
            ww += 1;
          } else {
            ww += charWidth[text[i]];
          }
        }

        // Store the position of the break point (negative if it is auto-split)
        if (breakOffset[bi] < 0) {
          // The pixel offset keeps the sign of the character offset, so callers can still tell an
          // auto-split break from a real one after the text is measured.
          breakOffsetInPixels[bi] = -ww;
        } else {
          breakOffsetInPixels[bi] = ww;
        }
      }
      // total width for the pre node.
      for (; i < text.length; i++) {
        if (text[i] >= charWidth.length) {
          ww += fm.charWidth(text[i]);
        } else if (text[i] == '\n') {
          ww += 1;
        } else {
          ww += charWidth[text[i]];
        }
      }

      totalWidth = ww;

    } else {

      int spos = 0;
      int maxOffset = 0;
      for (int bi = 0; bi < numBreaks; bi++) {
        int epos = breakOffset[bi];
        if (epos < 0) {
          epos = -epos;
        }

        // the measure for a chunk is char[] based
        ww += fm.charsWidth(text, spos, epos - spos);

        if (breakOffset[bi] < 0) {
          breakOffsetInPixels[bi] = -ww;
        } else {
          breakOffsetInPixels[bi] = ww;
        }

        if (maxOffset < breakOffsetInPixels[bi]) {
          maxOffset = breakOffsetInPixels[bi];
        }
        spos = epos;
      }
      // When the node is empty and the ignoreEmptyTextboxes property is set, the box has no width
      // and no breaks, so it takes no room in the line.
      if (!isEmpty() || !ignoreEmptyTextboxes) {
        totalWidth = fm.charsWidth(text, 0, text.length);
        // The full-text width can come out smaller than the summed chunk widths, so the largest
        // break offset is a lower bound. The offsets are signed, so only positive ones raise the
        // bound.
        if (totalWidth < maxOffset) {
          totalWidth = maxOffset;
        }
      } else {
        totalWidth = 0;
        numBreaks = 0;
      }
    } // else
  } // initBreaks


  static final long calculateCompressedFontSize (
        final int aAscent,
        final int aDescent,
        CSSAttribs aCss)
  {
    int descent;
    int ascent;
    if (!fontsReportCorrectly) {
      // split the font size by the ascent/descent ratio
      float ratio = (float) aAscent / (float) aDescent;
      descent = Math.round(aCss.font_size / (1f + ratio));
      ascent = aCss.font_size - descent;

      descent++;
      ascent++;
      return wrapDescentAscent(descent, ascent, 0);
    }
    return wrapDescentAscent(aDescent, aAscent, 0);
  }

  static int calculateLineHeight(CSSAttribs aCss) {
    int returnVal = 0;
    // flag 0x200000: line height is a percentage of the font size
    if ((aCss.percentage_flag & 0x200000) > 0) {
      // Integer percentage: line_height 150 with font_size 12 gives 18; the fraction is dropped.
      returnVal = (aCss.line_height * aCss.font_size) / 100;
    } else {
      returnVal = aCss.line_height;
    }
    return returnVal;
  }

  /**
   * Returns the current count of specified indexed attribute for this box without constructing
   * a list.
   *
   * @param aType the attribute type we wish to count (AccessibleText CHARACTER, WORD or SENTENCE).
   * @param p a point containing our starting location, in the return point we increment
   * @return the number of specified indexed iterator children, attached off and under the 'this'
   * @see #getStartingCharacterOffset
   */
  public int getCount(final int aType, Point p) {
     switch (aType) {
      case AccessibleText.CHARACTER:
        _startingCharOffset = p.x;
        // p.x is a running counter across boxes: this box starts at the incoming value and passes
        // on the value after its own characters.
        p.x += textNode.text.length;
        return textNode.text.length;

      case AccessibleText.WORD:
        _startingWordOffset = p.x;
        if (wordInstance == null) {
          BreakIterator bi = textNode.doc.getWordIterator();
          if(bi != null) {
            // Each box clones the document's shared iterator, so setting this box's text does not
            // change the iterator held by the document.
            wordInstance = (BreakIterator) bi.clone();
          } else {
            wordInstance = BreakIterator.getWordInstance();
          }
          String text = new String(textNode.text);
          wordInstance.setText(text);
          wordInstance.first();
          // The count is cached; a later change to the text is not counted again because
          // wordInstance is already set.
          wordCount = countWords(wordInstance, textNode.text);
        }
        p.x += wordCount;
        return wordCount;

      case AccessibleText.SENTENCE:
        _startingSentenceOffset = p.x;
        if (sentenceInstance == null) {
          String text = new String(textNode.text);
          sentenceInstance = BreakIterator.getSentenceInstance();
          sentenceInstance.setText(text);
          sentenceInstance.first();
          // Every boundary after first() counts as one sentence, so a non-empty text has at least
          // one sentence.
          while (sentenceInstance.next() != BreakIterator.DONE) {
            sentenceCount++;
          }
          // Text with no words is treated as having no sentences. This depends on the word count
          // (type 2) having run before; if it has not, wordCount is still 0 and the sentence count
          // is forced to 0.
          if (wordCount == 0) {
            sentenceCount = 0;
          }
        }
        p.x += sentenceCount;
        return sentenceCount;
     }
    throw new ice.util.UnsupportedOperationException ("Unsupported Access type: " + aType);
  }

  /**
   * Returns the indexed child beneath this box.
   *
   * @param aType the attribute type we wish to iterate.
   * @param aIndex the index into this attribute type
   * @param aPoint the offset of this box into the type (in and out)
   * @return the box which has the index into the given content type given the
   * passed in offset, or null.
   */
  CSSBox findChildByIndex_r(int aType, int aIndex, Point aPoint){
    switch (aType) {
      case AccessibleText.CHARACTER:
        _startingCharOffset = aPoint.x;
        aPoint.x += textNode.text.length;
        if ((_startingCharOffset <= aIndex) && (aIndex < aPoint.x)) {
          return this;
        }
        break;

      case AccessibleText.WORD:
        _startingWordOffset = aPoint.x;
        // This uses the cached wordCount and sentenceCount, so getCount must have run for that
        // type first or the range is empty.
        aPoint.x += wordCount;
       if ((_startingWordOffset <= aIndex) && (aIndex < aPoint.x)) {
          return this;
        }
        break;

      case AccessibleText.SENTENCE:
        _startingSentenceOffset = aPoint.x;
        aPoint.x += sentenceCount;
       if ((_startingSentenceOffset <= aIndex) && (aIndex < aPoint.x)) {
          return this;
        }
        break;

      default:
        break;
    }
    return null;
  }

  /**
   * Gets the type of text boundary requested (of the given index at the given
   * box offset).
   *
   * @param aType the type of text boundary to use.
   * @param aIndex the index into this text box.
   * @param aPosition a placeholder to set text offset info
   * @return the text at the given offset bounding the index into the box.
   */
  String getText(int aType, int aIndex, AccessPosition aPosition) {
    int spos = 0;
    int epos = textNode.text.length;
    int sdx;
    String text;
    int cdx;

    switch (aType) {
      case AccessibleText.CHARACTER:
        aPosition._characterInDoc = aIndex;
        cdx = aIndex - _startingCharOffset;
        aPosition._wordInDoc = getWordFromCharIdx(cdx) + _startingWordOffset;
        aPosition._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(cdx);
        // cdx is relative to this box; an aIndex outside this box throws
        // ArrayIndexOutOfBoundsException.
        return String.valueOf(textNode.text[cdx]);

      case AccessibleText.WORD:
        int wdx = aIndex - _startingWordOffset;
        // The words of this box are 0 to wordCount - 1.
        if (wdx >= wordCount) {
          return null;
        }
        spos = locateWord(wdx);
        epos = locateWord(wdx + 1);

        aPosition._wordInDoc = aIndex;
        aPosition._characterInDoc = spos + _startingCharOffset;
        aPosition._sentenceInDoc = _startingSentenceOffset + getSentenceFromCharIdx(spos);

        return String.valueOf(textNode.text, spos, (epos - spos));

      case AccessibleText.SENTENCE:
        if (sentenceInstance == null) {
          text = new String(textNode.text);
          sentenceInstance = BreakIterator.getSentenceInstance();
          sentenceInstance.setText(text);
        }
        sdx = aIndex - _startingSentenceOffset;
        sentenceInstance.first();
        // next(n) moves relative to the current position, so first() is called again before each
        // jump to make both offsets absolute.
        spos = sentenceInstance.next(sdx);
        sentenceInstance.first();
        epos = sentenceInstance.next(sdx + 1);

        aPosition._characterInDoc = spos + _startingCharOffset;
        aPosition._sentenceInDoc = aIndex;
        aPosition._wordInDoc = getWordFromCharIdx(spos) + _startingWordOffset;

        return String.valueOf(textNode.text, spos, (epos - spos));
    }
    throw new ice.util.UnsupportedOperationException ("Unsupported Access type: " + aType);
  }

  /**
   * Returns the character offset of this box in the document, as set by the last count.
   *
   * @return int
   */
  int getStartingCharacterOffset() {
    return _startingCharOffset;
  }

  private void updateNumBreak() {
    // misc flag 4 suppresses all breaks
    if ((css.misc & 4) != 0) {
      numBreaks = 0;
    } else {
      numBreaks = textNode.numBreaks;
    }
    // The array is always rebuilt, so pixel offsets from before a font or break change are never
    // kept.
    breakOffsetInPixels = new int[numBreaks];
    isBreakUpdated = false;
  }

  private int locateWord(final int wordOffset) {
    // Asking for one past the last word gives the text length, which serves as the end of the last
    // word.
    if (wordOffset == wordCount) return textNode.text.length;
    int spos = 0;
    wordInstance.first();
    for (int idx = 0; idx < wordOffset; ++idx) {
      spos = wordInstance.next();
      char c = textNode.text[spos];
      // Boundaries that land on a space or punctuation are skipped, so only real word starts are
      // counted. This must skip the same characters as countWords or word indexes drift apart.
      while((c == ' ' ) || (c == ',') || (c == '.') || (c == '?') || (c == '!')) {
        spos = wordInstance.next();
        c = textNode.text[spos];
      }
    }
    return spos;
  }

  private int countWords(BreakIterator wordIterator, char[] underlyingText) {
    int pos = 0;
    int wordCount = 0;
    char c;

    while((pos = wordIterator.next()) != BreakIterator.DONE) {
      if (pos < underlyingText.length) {
        c = underlyingText[pos];
        while((c == ' ' ) || (c == ',') || (c == '.') || (c == '?') || (c == '!')) {
          pos = wordIterator.next();
          // The stop at the text end keeps the character lookup in bounds when the text ends with
          // punctuation or a space.
          if (pos >= underlyingText.length) break;
          c = underlyingText[pos];
        }
      }
      ++wordCount;
    }
    return wordCount;
  }

  /**
   * returns the character index for the given offset into the box
   *
   * @param wordIndex the offset into the word box (this is not absolute in the document)
   * @return -1, or the character index which begins the given word.
   */
  public int getCharIndexOfWordRelative(int wordIndex) {
    // Word 0 always starts at character 0, even when the text begins with a space.
    if (wordIndex == 0) return 0;
    if (wordIndex < wordCount) {
      return locateWord(wordIndex);
    }
    return -1;
  }

  /**
   * returns the character index given the *absolute* word index (absolute in the document).
   *
   * @param absoluteWordIndex the requested *absolute* word index
   * @return the character index that begins the given word.
   */
  public int getCharIndexOfWordAbsolute(int absoluteWordIndex) {
    return getCharIndexOfWordRelative(absoluteWordIndex - _startingWordOffset);
  }

  /**
   * Gets the word index from the character index.
   *
   * @param aCharIdx the character offset relative to this box.
   * @return the word index relative to this box.
   */
  int getWordFromCharIdx(int aCharIdx) {
    int epos = 0;
    for (int idx = 0; idx< wordCount; ++idx) {
       epos = locateWord(idx);
       if (epos > aCharIdx) {
         // The loop returns the word before the first word that starts after the index, so a
         // character inside a gap belongs to the word before it.
         return idx - 1;
       }
    }
    if (aCharIdx <= textNode.text.length) {
      return wordCount - 1;
    }
    Debug.trace("Char index out of range searching for word? " + aCharIdx);
    return -1;
  }

  /**
   * Gets the sentence index from the character index.
   *
   * @param aCharIndex the character offset relative to this box.
   * @return the sentence index relative to this box.
   */
  int getSentenceFromCharIdx(int aCharIndex) {
    // force creation of the iterator if not already there
    if (sentenceInstance == null) {
      Point p = new Point();
      getCount(AccessibleText.SENTENCE, p);
    }
    // With a single sentence any index maps to sentence 0, without moving the iterator.
    if (sentenceCount == 1) return 0;

    int spos = 0;
    int epos = textNode.text.length;

    for (int sdx = 0; sdx< sentenceCount; ++sdx) {
       sentenceInstance.first();
       spos = sentenceInstance.next(sdx);
       if (sdx < sentenceCount-1) {
         // The last sentence ends at the text length instead of at another iterator call.
         epos = sentenceInstance.next(sdx+1);
       } else {
         epos = textNode.text.length;
       }
      if ((aCharIndex >=  spos) && (aCharIndex < epos)) {
        return sdx;
      }
    }
    if (aCharIndex >= epos) {
      Debug.trace("Char index out of range searching for sentence? " + aCharIndex);
    }
    return 0;
  }

  /** This function is called every time this DTextNode needs to be painted to the screen. This particulr
      method is designed to paint one line of the TextNode at a time in the case of a line wrapping to the
      next line.
      @param g
      The Graphics context we are painting to.
      @param x
      The horizontal location at which to begin painting this line of text.
      @param w
      The width in pixels of this line of text.
      @param aLineMetrics
      The line box this chunk is painted in.
      @param aBoxId
      The id of the box being painted.
   */
  void paintChunk(Graphics g, int x, int w, LineBox aLineMetrics, int aBoxId) {

    // Paint the background first, the borders second, then the content.
    css = parentBox.css;

    int contentBoxHeight = textAscent + textDescent;

    // if we paint background as non-block we should do it for the text box width only
    if (!isEmpty() && parentBox.getType() != 1) {
      int sx          = x;
      int sw          = w;
      int vadj        = css.padding_top + css.padding_bottom;
      if (x == 0) {
        // Only the first chunk (x == 0) stretches left by the left padding, and only the chunk
        // that ends at totalWidth takes the right padding, so a wrapped inline has padding only at
        // its two outer ends.
        sx     = sx - css.padding_left;
        sw     = sw - sx;
      }
      if (x+w == totalWidth) {
        sw += css.padding_right;
      }
      // Paint the background.
      paintBackground(
        g,
        g.getClipBounds(),
        sx,
        0-css.padding_top,
        sw,
        contentBoxHeight + vadj,
        0
        );
      if (x == 0) {
        sx = sx - css.border_left_width;
        sw = sw + css.border_left_width;
      }
      if (x+w == totalWidth) {
        sw = sw + css.border_right_width;
      }
      // Borders only when the parent inline box has a single child
      if (!((InlineBox) parentBox).hasMoreThanOneChild()) {
        // the border may hang out above & below; border style none is not painted
        paintBorders( g,
                      g.getClipBounds(),
                      sx,
                      (-css.padding_top - css.border_top_width),
                      sw,
                      contentBoxHeight + vadj + css.border_top_width + css.border_bottom_width,
                      (css.border_top_width    > 0) && (css.border_top_style != CSSLookup.NONE),
                      (css.border_bottom_width > 0) && (css.border_bottom_style != CSSLookup.NONE),
                      (css.border_left_width   > 0) && (css.border_left_style != CSSLookup.NONE) && x == 0,
                      (css.border_right_width  > 0) && (css.border_right_style != CSSLookup.NONE) && x+w == totalWidth
        );
      }
    }

    // The text itself is only painted when misc flag 1 is set.
    if ( (css.misc & 1) == 0 ) {
      return;
    }

    // get the breaks that correspond to the x pixel location
    int chrStartingIdx = 0;
    int chrEndingIdx = textNode.text.length;

    // Breaks may also lie in the middle of lines.
    int i = 0;
    int temp = 0;
    if (x != 0) {
      for (i = 0; i < numBreaks; i++) {
        temp = breakOffsetInPixels[i];
        // Chunk edges are matched exactly against the break pixel offsets, using the absolute
        // value for auto-split breaks; an x that falls between breaks leaves the start at 0.
        if (((temp < 0) && (temp == -x)) || ((temp >= 0) && (temp == x))) {
          chrStartingIdx = textNode.breakOffset[i];
          if (chrStartingIdx < 0) {
            chrStartingIdx = -chrStartingIdx;
          }
          break;
        }
      }
    }
    // If no break matched, the search for the end break starts again from the first break.
    if (i == numBreaks) {
      i = 0;
    }

    if (x + w != totalWidth) {
      if (numBreaks > 0) {
        // A chunk that ends before the first break draws nothing: its end is set equal to its
        // start.
        if (x+w < breakOffsetInPixels[0]) {
          chrEndingIdx = chrStartingIdx;
        } else {
          for (; i < numBreaks; i++) {
            temp = breakOffsetInPixels[i];
            if (((temp < 0) && (temp == -(x+w))) || ((temp >= 0) && (temp == x+w))) {
              chrEndingIdx = textNode.breakOffset[i];
              if (chrEndingIdx < 0) {
                chrEndingIdx = -chrEndingIdx;
              }
              // don't draw a trailing space or newline
              char c = textNode.text[chrEndingIdx -1];
              if ((c == ' ') || (c == '\n')) {
                chrEndingIdx--;
              }
              break;
            }
          }
        }
      }
    } else {
      // At the end, an auto-split last break drops the last character.
      if ((numBreaks > 0) && (breakOffsetInPixels[numBreaks -1] == -totalWidth)) {
          chrEndingIdx--;
      }
    }

    if (chrStartingIdx >= chrEndingIdx) {
      return;
    }

    // Set the font.
    if (g.getFont() != renderingFont) {
      g.setFont(renderingFont);
    }

    boolean selectMode = false;
    // Set up painting colors for selection
    if (cssLayout.isSelection()) {
      if (cssLayout.isInSelection(textNode)) {
        // A node fully inside the selection is filled at once. A node that holds a selection
        // endpoint is drawn normally first and then repainted over the selected part below.
        if (!((cssLayout.getStartContainer() == textNode) || (cssLayout.getEndContainer() == textNode))) {
          g.setColor(cssLayout.getSelectionBackground());
          g.fillRect(x, 0, w, contentBoxHeight);
          g.setColor(cssLayout.getSelectionColor());
        } else {
          // defer until later
          selectMode = true;
          g.setColor(css.color);
        }
      } else {
        // paint text normal
        g.setColor(css.color);
      }
    } else {
      // paint text normal
      g.setColor(css.color);
    }

    char[] buf = textNode.text;

    // Without Java bidi support, reorder the characters ourselves
    if (isJavaBidi || (textNode.doc.charsetId == 0) ) {
      g.drawChars(buf, chrStartingIdx, chrEndingIdx - chrStartingIdx , x, textAscent);
    } else {
      renderWithLocalBidi(g, chrStartingIdx, chrEndingIdx, x, textAscent);
    }

    // Print the underlines (1), overlines (4), line-throughs (2)
    int y;
    if((css.text_decoration & 1) != 0) {
      // The underline sits 2 pixels above the bottom of the content box and the overline 1 pixel
      // below the top.
      y = contentBoxHeight - 2;
      g.drawLine( x, y, x+w, y );
    }
    if((css.text_decoration & 4) != 0) {
      y = 1;
      g.drawLine( x, y, x+w, y );
    }
    if((css.text_decoration & 2) != 0) {
      // line-through at half the content height
      y = Math.round(contentBoxHeight * 0.5f);
      g.drawLine( x, y, x+w, y );
    }
    // check for a box drawing
    if((css.misc&2) != 0) {

      cssLayout.outlinePainter.addRectangle( this, x, 0, w, contentBoxHeight );
    }

    Graphics g2 = null;
    int sectionWidth = 0;
    int chrSelectionStart = chrStartingIdx;
    int chrSelectionEnd = chrEndingIdx;
    int pxBreakLocation = x;
    int pxBreakEnd = x + w;
    int pxSelectionEnd = pxBreakEnd;
    int pxSelectionStart = pxBreakLocation;
    FontMetrics fm = css.getFontMetrics();

    if ((highlightRanges != null) && (highlightRanges.size() > 0)) {
      HighlightRange hr = null;
      for (int hdx = 0; hdx < highlightRanges.size(); ++hdx) {
        hr = (HighlightRange)highlightRanges.elementAt(hdx);
        pxSelectionStart = pxBreakLocation;
        pxSelectionEnd = pxBreakEnd;
        chrSelectionStart = hr.getHighlightStart();
        chrSelectionEnd   = hr.getHighlightEnd();
        if (((chrSelectionEnd >= chrStartingIdx) &&
             (chrSelectionStart <= chrEndingIdx))) {
          if (chrSelectionStart > chrStartingIdx) {
            pxSelectionStart = pxLocationFromChrIndex(
              textNode.text, textNode.breakOffset, breakOffsetInPixels,
              chrSelectionStart, fm, textNode.isPre);
          } else {
            chrSelectionStart = chrStartingIdx;
          }
          if (chrSelectionEnd <= chrEndingIdx) {
            pxSelectionEnd = pxLocationFromChrIndex(
              textNode.text, textNode.breakOffset, breakOffsetInPixels,
              chrSelectionEnd, fm, textNode.isPre);
          } else {
            chrSelectionEnd = chrEndingIdx;
          }
          sectionWidth = pxSelectionEnd - pxSelectionStart;
          if (g2 == null) {
            g2 = g.create();
          }
          // Highlighted text is drawn again in full but clipped to the highlight span, so glyphs
          // split by the span edges stay lined up with the normal drawing.
          g2.setClip(pxSelectionStart, 0, sectionWidth, contentBoxHeight);
          g2.setColor(cssLayout.getHighlightBackground());
          g2.fillRect(pxSelectionStart, 0, sectionWidth, contentBoxHeight);
          g2.setColor(cssLayout.getHighlightColor());
          // Without Java bidi support, reorder the characters ourselves
          if ( isJavaBidi || (textNode.doc.charsetId == 0) ) {
            g2.drawChars(buf, chrStartingIdx, chrEndingIdx - chrStartingIdx , x, textAscent);
          } else {
            renderWithLocalBidi(g2, chrStartingIdx, chrEndingIdx, x, textAscent);
          }
        }
      }
    }

    if (selectMode) {
      chrSelectionStart = chrStartingIdx;
      chrSelectionEnd = chrEndingIdx;
      pxBreakLocation = x;
      pxBreakEnd = x + w;
      pxSelectionEnd = pxBreakEnd;
      pxSelectionStart = pxBreakLocation;

      if (cssLayout.getStartContainer() == textNode) {
        // Selection offsets are counted across the whole document, so this box's starting offset
        // is taken off to make them relative to the box.
        chrSelectionStart = cssLayout.getSelectionStart() - _startingCharOffset;
        if (chrSelectionStart < chrEndingIdx) {
          if (chrSelectionStart > chrStartingIdx) {
            pxSelectionStart = pxLocationFromChrIndex(
              textNode.text, textNode.breakOffset, breakOffsetInPixels,
              chrSelectionStart, fm, textNode.isPre);
          } else {
            chrSelectionStart = chrStartingIdx;
          }
        }
      }
      if (cssLayout.getEndContainer() == textNode) {
        chrSelectionEnd = cssLayout.getSelectionEnd() - _startingCharOffset;
        if (chrSelectionEnd > chrStartingIdx) {
          if (chrSelectionEnd < chrEndingIdx) {
            pxSelectionEnd = pxLocationFromChrIndex(
              textNode.text, textNode.breakOffset, breakOffsetInPixels,
              chrSelectionEnd, fm, textNode.isPre);
          } else {
            chrSelectionEnd = chrEndingIdx;
          }
        }
      }
      if (chrSelectionStart < chrSelectionEnd) {
        sectionWidth = pxSelectionEnd - pxSelectionStart;
        // The copy made for highlights is reused.
        if (g2 == null) {
          g2 = g.create();
        }
        g2.setClip(pxSelectionStart, 0, sectionWidth, contentBoxHeight);
        g2.setColor(cssLayout.getSelectionBackground());
        g2.fillRect(pxSelectionStart, 0, sectionWidth, contentBoxHeight);
        g2.setColor(cssLayout.getSelectionColor());
        // Without Java bidi support, reorder the characters ourselves
        if ( isJavaBidi || (textNode.doc.charsetId == 0) ) {
          g2.drawChars(buf, chrStartingIdx, chrEndingIdx - chrStartingIdx , x, textAscent);
        } else {
          renderWithLocalBidi(g2, chrStartingIdx, chrEndingIdx, x, textAscent);
        }
      }
    }

    // clean up any color drawing state
    if (g2 != null) {
      g2.dispose();
    }

    // let the runtime extension process the text, if there is one
    if (runtimeExtension != null) {
      runtimeExtension.addonTextProcessing(g, this, w, contentBoxHeight, x);
    }
  }

  /**
   * Gets the rendered line number given a position hit in the box.
   *
   * @param yPosInBox the y position in this box
   * @return the rendered line the position hits in this box layout.
   */
  public int getRenderedLineNumber(int yPosInBox) {
    int lineNumber = 0;
    if ((textAscent + textDescent) > 0) {
      // This assumes every rendered line is exactly ascent plus descent pixels tall; if that
      // height is zero or less, line 0 is returned.
      lineNumber = yPosInBox / (textAscent + textDescent);
    }
    return lineNumber;
  }

  int getCharacterIndex(int pixelX, boolean atStart) {
    int guess = findStartingBreakIdxFromArray(breakOffsetInPixels, pixelX);
    int returnVal;
    if (textNode.isPre) {
      returnVal = fastChrIndexFromPx(
        textNode.text,
        textNode.breakOffset,
        breakOffsetInPixels,
        guess,
        pixelX);
    } else {
      returnVal = accurateChrIndexFromPx(
        textNode.text,
        textNode.breakOffset,
        breakOffsetInPixels,
        guess,
        pixelX);
    }
    if (atStart) {
      return returnVal;
    } else {
      // atStart false returns the position just after the hit character.
      return (returnVal+1);
    }
  }

  int findStartingBreakIdxFromArray(int[] breakArray, int pixelX) {
    if (breakArray.length == 0) {
      return 0;
    }
    int lastBreak = Math.abs(breakArray[breakArray.length -1]);
    if ((pixelX < 0) || (pixelX > lastBreak)) {
      return 0;
    }
    // Check special case on first break
    if (pixelX < breakArray[0]) {
      return 0;
    }
    int bdx = 0;
    // This stops at the first break at or past pixelX; pixelX was checked to be no more than the
    // last break, so the index stays inside the array.
    while (Math.abs(breakArray[bdx]) < (pixelX)) {
      ++bdx;
    }
    return bdx;
  }

  /**
   * Gets the character index given an x position in pixels in this object.
   * This is non-destructive of state.
   *
   * @param buf the character buffer underlying this box.
   * @param chrBreakArray the character indexes of breaks
   * @param pixelBreakArray the pixel offsets of breaks
   * @param breakIdx the index of the break
   * @param pixelX the pixel position
   * @return the character position in buf that corresponds with the given pixel position.
   */
  int fastChrIndexFromPx(
        char[] buf,
        int[] chrBreakArray,
        int[] pixelBreakArray,
        int  breakIdx,
        int pixelX)
  {
    int spx = 0;
    int epx = 0;
    int charDx = 0;

    if (chrBreakArray.length == 0) {
      charDx = 0;
    } else {
      if (breakIdx == 0) {
        charDx = 0;
      } else {
        if (Math.abs(pixelBreakArray[breakIdx - 1]) == pixelX) {
          return Math.abs(chrBreakArray[breakIdx - 1]);
        } else {
          charDx = Math.abs(chrBreakArray[breakIdx - 1]);
          spx = pixelBreakArray[breakIdx - 1];
        }
      }
    }
    int[] charWidths = css.getFontCharWidths();
    FontMetrics fm = css.getFontMetrics();
    if (spx < 0) {
      spx = -spx;
    }
    epx = spx;
    while (charDx <= (buf.length - 1)) {
      // use the width table for chars it covers
      if (buf[charDx] >= charWidths.length) {
        spx += fm.charWidth(buf[charDx]);
      } else if (buf[charDx] == '\n') {
        spx += 1;
      } else {
        spx += charWidths[buf[charDx]];
      }
      // The index returned is that of the character whose pixel span contains pixelX, edges
      // included; if no character contains it, 0 is returned.
      if ((epx <= pixelX) && (spx >= pixelX)) {
        return charDx;
      }
      epx = spx;
      ++charDx;
    }
    return 0;
  }

  private int accurateChrIndexFromPx(
        char[] buf,
        int[] chrBreakArray,
        int[] pixelBreakArray,
        int  breakIdx,
        int pixelX)
  {
    FontMetrics fm = css.getFontMetrics();
    int spos = 0;
    float ratio = (float)0.0;
    int epos = 0;
    int  delta;
    int guess = 0;

    if (breakIdx > 0) {
      spos = Math.abs(pixelBreakArray[breakIdx - 1]);
      epos = Math.abs(pixelBreakArray[breakIdx]);
      // This is integer division, so ratio is 0 whenever epos is larger than spos, and the guess
      // is then the previous break's character offset. If epos is 0 this throws
      // ArithmeticException.
      ratio = (epos - spos)/epos;
      guess = Math.round(chrBreakArray[breakIdx - 1] * (1.0f + ratio));
    }
    delta = 1;

    int cdx = guess;
    spos = fm.charsWidth (buf, 0, cdx);
    epos = spos;
    if (spos > pixelX) {
      delta = -1;
    }

    cdx+=delta;
    while (true) {
      // Stepping past the end gives the last character index.
      if (cdx > buf.length) {
        return (buf.length-1);
      }
      spos = fm.charsWidth (buf, 0, cdx);
      if ((spos <= pixelX) && (epos >= pixelX)) {
        return cdx;
      }
      if ((spos >= pixelX) && (epos <= pixelX)) {
        return (cdx-1);
      }
      epos = spos;
      cdx+=delta;
    }
  }

  /***
   * Gets the x position in pixels given a position offset into the char array of this
   * object.  This offset is non-destructive of state.
   *
   * @param buf the character buffer underlying this box.
   * @param chrBreakArray the character indexes of breaks
   * @param pxBreakArray the pixel offsets of breaks
   * @param chrIndex the index into the char array.
   * @param fm the font metrics used to calculate char pixels.
   * @param isPre true if the parent dnode is pre
   * @return the pixel index that represents the character in buf
   */
  int pxLocationFromChrIndex(
        char[] buf,
        int[] chrBreakArray,
        int[] pxBreakArray,
        int chrIndex,
        FontMetrics fm,
        boolean isPre)
  {
    if (chrIndex < 0) {
      return 0;
    }
    if (chrIndex > buf.length) {
      if (pxBreakArray.length > 0) {
        // An index past the end maps to the last stored break offset, which is negative if that
        // break was an auto-split one.
        return pxBreakArray[pxBreakArray.length - 1];
      } else {
        return fm.charsWidth(buf, 0, (buf.length-1));
      }
    }
    int guess = findStartingBreakIdxFromArray(chrBreakArray, chrIndex);
    int spx = 0;
    int charDx = 0;
    if (guess > 0) {
      if (pxBreakArray.length > guess) {
        charDx = Math.abs(chrBreakArray[guess - 1]);
        spx = Math.abs(pxBreakArray[guess - 1]);
      }
    }
    if (isPre) {
      int[] charWidths = css.getFontCharWidths();
      while (charDx < chrIndex) {
        // use the width table for chars it covers
        if (buf[charDx] >= charWidths.length) {
          spx += fm.charWidth(buf[charDx]);
        } else if (buf[charDx] == '\n') {
          spx += 1;
        } else {
          spx += charWidths[buf[charDx]];
        }
        ++charDx;
      }
      return spx;
    } else {
      return fm.charsWidth(buf, 0, chrIndex);
    }
  }

  void findBoundingBox(Rectangle r) {
    BlockBox bb = null;
    int x = ox;

    CSSBox b = parentBox;
    while (b.parentBox != null) {
      if (b.getType() == 0) {
        // Block-type ancestors add their left margin, border, padding and offset; other boxes add
        // only their text indent.
        x += b.css.margin_left + b.css.border_left_width + b.css.padding_left;
        x += b.ox;
      } else {
        x += b.css.text_indent;
      }
      // box type 1 is a block box
      if (b.getType() == 1) {
        bb = (BlockBox) b;
        bb.recordBoundingBoxForInline(r, x, totalWidth);

        if (r.width == 0) {
          r.height = 0;
          r.width = 0;
          r.y = 0;
          r.x = 0;
          bb.findBoundingBox(r);      // nothing recorded, use the block box itself
        } else {
          // For fixed and absolute positions the recorded box is kept as is; for all others the
          // offset of the block's parent is added.
          if ((b.css.position != CSSLookup.FIXED) && (b.css.position != CSSLookup.ABSOLUTE)) {
            Point p = new Point();
            b = b.parentBox;
            if (b != null) {
              b.findAbsolutePosition(p);
            }
            r.x += p.x;
            r.y += p.y;
          }
        }
        break;
      }
      b = b.parentBox;
    }
  }

  // Iterates through the text and draws the characters one by one
  // in the order given by the local bidi algorithm.

  private void renderWithLocalBidi(Graphics g, int aChrStartingIdx, int aChrEndingIdx, int aX, int aY) {
    Bidi bidi = Bidi.createBidi(textNode.doc.charsetId, textNode.text, aChrStartingIdx, aChrEndingIdx);
    char[] arr = bidi.getChars();
    if (arr != null) {
      FontMetrics fm = g.getFontMetrics();
      int xx = aX;
      for (int j=0;j<arr.length;j++) {
        g.drawChars(arr, j, 1 , xx, aY);
        // Each character is drawn on its own and moved by its own width, so there is no kerning
        // between characters in this path.
        xx += fm.charWidth(arr[j]);
      }
    }
  }

  /** Returns the text used by this text-box as a char array, direct access .. */
  char[] getText() {
    return textNode.text;
  }

  /**
   * Updates the top box (like text area or form input tag ) to break on width of viewport.
   * This method used to resize viewport.
   *
   * @param viewportWidth
   */
  void updateTopBoxBreakPoints(float viewportWidth) {
    char[] text = textNode.text;
    FontMetrics fm = css.getFontMetrics();
    List list = new ArrayList();
    int[] breakOffset = new int[textNode.nonModifableBreakOffset.size()];
    for (int i = 0; i < (textNode.nonModifableBreakOffset.size()); i++) {
        breakOffset[i] = ((Integer) textNode.nonModifableBreakOffset.get(i)).intValue();
    }
    float widthAvailable = viewportWidth;
    int charWidth = 0;
    int j = 0;
    for (int i = 0; i < text.length; ++i) {
       charWidth = fm.charWidth(text[i]);
       widthAvailable -= charWidth;
       if (widthAvailable < 0) {
           if (i > 0) {
             // An overflow break goes just before the character that did not fit, and that
             // character's width starts the next line. This happens only when i > 0, so a first
             // character wider than the viewport is never split off.
             list.add(new Integer(i));
             widthAvailable = viewportWidth - charWidth;
           }
       }
       if (breakOffset.length > j) {
           // The node's own breaks are kept only if they fall exactly on a scanned index, in
           // ascending order.
           if (breakOffset[j] == i) {
               list.add(new Integer(i));
               widthAvailable = viewportWidth - charWidth;
               j++;
           }
       }
    }
    // Every new break is stored positive, so none of them counts as an auto-split break.
    textNode.breakOffset = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
        textNode.breakOffset[i] = ((Integer) list.get(i)).intValue();
    }
    textNode.numBreaks = textNode.breakOffset.length;
    isBreakUpdated = true;
    // The text node's breaks are replaced first, so that initBreaks measures pixel offsets for the
    // new breaks.
    initBreaks();
  }

}
