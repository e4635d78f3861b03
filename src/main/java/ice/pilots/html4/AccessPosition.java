package ice.pilots.html4;

/**
 * The character, word and sentence in the document where accessible text was found.
 */
class AccessPosition {
  /**
   * All three count from the start of the document; TextBox.getText fills them in.
   */
  int _characterInDoc;
  int _wordInDoc;
  int _sentenceInDoc;
}
