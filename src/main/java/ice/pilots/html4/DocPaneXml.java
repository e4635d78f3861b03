/*
 * Abstract document pane that ties a pilot and its CSS layout together, turns AWT input into DOM
 * UI events and answers drag-and-drop requests. bind has to run first: it stores the pilot and
 * layout that the other instance methods dereference, and it points the layout back at this pane.
 * Key events enter through processAwtKeyEvent. It maps the AWT ids and key codes to DOM ones and
 * then calls uiEvent. uiEvent copies the modifiers and mouse buttons, lets the layout handle the
 * event, and turns a cancelled default into a consumed AWT event. Concrete subclasses supply the
 * component, the bounds, validation and the widget factories.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DocPane;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.Emulation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventListener;

/**
 * Base document pane of the HTML pilot.
 */
public abstract class DocPaneXml  extends DocPane implements ICEDropClient {

  /**
   * Stores the viewport's current document id so that checkDocumentId can later notice a document
   * change. IE emulation is decided once, here, from whether the emulation mode string starts with
   * "ie". The pane registers itself as drop client only when the useDefaultDropClient property was
   * true when the object was built.
   */
  final void bind(ThePilot pilot, CSSLayout cssLayout) {
    _pilot = pilot;
    _cssLayout = cssLayout;
    _ieEmulation = Emulation.getEmulationMode().startsWith("ie");
    _documentId = pilot.getPilotViewport().getDocumentId();
    _cssLayout.docPane = this;
    if (installDefaultDropClient) {
      setDropClient(this);
    }
  }

  /**
   * Does nothing when the pilot has no viewport. Otherwise it refreshes the stored document id so
   * that checkDocumentId matches the new document, then resets the cursor and requests a clear.
   */
  final void do_clear() {
    Viewport viewport = _pilot.getPilotViewport();
    if (viewport != null) {
      _documentId = viewport.getDocumentId();
      setCursor(Cursor.DEFAULT_CURSOR);
      reqClear();
    }
  }

  /**
   * When a frameset exists, its frames are laid out in the given rectangle instead of the pane
   * being resized. In both cases the no-argument revalidate runs afterwards.
   */
  public void revalidate(int x, int y, int w, int h) {
    FramesetData fd = _pilot.framesetData;

    if (fd != null) {
      // Frames take up the whole pane
      fd.layout(x, y, w, h);
    }
    else {
      setPaneBounds(x, y, w, h);
     }
    revalidate();
	}

  /**
   * Sets the bounds of the pane to given values
   */
	protected abstract void setPaneBounds(int x, int y, int w, int h);

  /**
   * Invalidates layout and call validate function or whatever applicable
   */
	protected abstract void revalidate();

  protected abstract void init(int backgroundColor);
  protected abstract Component getPaneComponent();
  public abstract Color getSelectionColor();
  public abstract Color getSelectionBackground();

  public void postSelectedToClipboard() {
    _cssLayout.postSelectedToClipboard();
  }


  /*=============================== Abstract Methods ===========================*/

  protected abstract ObjectPainter createFormControl(DElement de);
  protected abstract ObjectPainter createScroller();
  protected abstract Container createEmbeddedContainer(EmbeddedObject ref, Component vw);
  protected abstract Component createFramesDividerComponent();
  protected abstract void checkAwtTree(ObjectBox owner, final Component c);

  /*=============================== Keyboard/Mouse ===========================*/

  private boolean keyPressedCancelled = false;
  /**
   * Returns the result of uiEvent for the built DOM event. It returns false without building
   * anything when a registered key callback vetoes the event. It returns true without dispatching
   * when IE emulation suppresses a keyup or keypress that follows a cancelled keydown.
   */
  protected final boolean processAwtKeyEvent(
    Component c,
    KeyEvent awtEvent,
    EventListener action
  ) {
		if (keyEventCallback != null && !doCustomKeyAction(awtEvent))
			return false;

    int awt_id = awtEvent.getID();

    // Identify DOM event id
    int dom_id;
    // The flag is reset on each keydown, so a cancellation only affects the keyup and keypress
    // that follow that same keydown.
    if (awt_id == KeyEvent.KEY_PRESSED) {
      keyPressedCancelled = false;
      dom_id = 9; // keydown
    }
    else if (awt_id == KeyEvent.KEY_RELEASED) {
      dom_id = 10; // keyup
      // In IE emulation a cancelled keydown also cancels keyup
      if (keyPressedCancelled && is_msie_event_emulation())
        return true;
    }
    else { // awt_id == KeyEvent.KEY_TYPED
      dom_id = 8; // keypress
      // If the onkeydown handler cancelled the default behavior,
      // we don't get this type of event (so we may return right now).
      if (keyPressedCancelled && is_msie_event_emulation())
        return true;
    }

    DOMUIEvent addEvent = null;

    int awt_code = awtEvent.getKeyCode();
    int dom_code;
    int dom_char;

    // For keypress, both keyCode and charCode carry the typed character; typing 'a' gives 97 for
    // both. Keydown and keyup keep the AWT virtual key code as keyCode.
    if (awt_id == KeyEvent.KEY_TYPED) {
      dom_char = awtEvent.getKeyChar();
      dom_code = dom_char;
    }
    else {
      dom_code = awt_code;
      dom_char = awtEvent.getKeyChar();
    }

    // IE emulation replaces a few AWT key codes with fixed DOM codes; for example, VK_MINUS is
    // sent as 189 and VK_DELETE as 46. Other keys keep the code chosen above.
    if (is_msie_event_emulation()) {
      switch (awt_code) {
        case KeyEvent.VK_ENTER:
          dom_code = 13;
          break;

        // VK_INSERT may go with VK_CONTROL (as with IE), or without (as with mozilla)
        // Since we have no control key here we will send just 45
        case KeyEvent.VK_INSERT:
          dom_code = 45;
          break;

        case KeyEvent.VK_MINUS:
          dom_code = 189;
          break;

        case KeyEvent.VK_DELETE:
          dom_code = 46;
          break;

        // Create an additional DOMUIEvent for the "HELP" key.
        case KeyEvent.VK_F1:
          // F1 builds a second event of type 23. It is dispatched after the main event, and only
          // if the main event's default was not cancelled.
          if (awt_code == KeyEvent.VK_F1)
            addEvent = createDomUIEvent(23);
          break;
      }
    }

    // The main event is built after the code mapping so that it carries the rewritten key code.
    DOMUIEvent uie = createDomUIEvent(dom_id);
    uie.setKeyCode(dom_code);
    uie.setCharCode(dom_char);

    boolean result = uiEvent(uie, awtEvent, action);
    // Only a cancelled keydown sets the flag. The keyup and keypress branches above read it under
    // IE emulation.
    if (awt_id == KeyEvent.KEY_PRESSED && uie.isDefaultCancelled())
      keyPressedCancelled = true;
    if (!uie.isDefaultCancelled() && addEvent != null)
      _cssLayout.handleEvent(addEvent);
    return result;

  }

	/**
	 * Calls the callback method that matches the AWT event id. Any other id keeps the default of
	 * true, so the event proceeds.
	 */
	private boolean doCustomKeyAction(KeyEvent keyEvent) {
		boolean allowDefaultAction = true;
		switch (keyEvent.getID()) {
			case KeyEvent.KEY_TYPED:
				allowDefaultAction = keyEventCallback.onKeyTyped(keyEvent);
				break;
			case KeyEvent.KEY_PRESSED:
				allowDefaultAction = keyEventCallback.onKeyPressed(keyEvent);
				break;
			case KeyEvent.KEY_RELEASED:
				allowDefaultAction = keyEventCallback.onKeyReleased(keyEvent);
				break;
		}
		return allowDefaultAction;
	}

	private KeyEventCallback keyEventCallback;

	/**
	 * Passing null removes the callback, because processAwtKeyEvent consults it only when it is
	 * non-null.
	 */
	final void setKeyEventCallback(KeyEventCallback item) {
		keyEventCallback = item;
	}

	private ScrollPositionChangeCallback scrollPositionCallback;

	public void setScrollPositionChangeCallback(ScrollPositionChangeCallback item) {
		scrollPositionCallback = item;
	}

	public ScrollPositionChangeCallback getScrollPositionChangeCallback() {
		return scrollPositionCallback;
	}

  /**
   * The action is set only when it is non-null, so an action already on the event is kept. The
   * event is dispatched through the layout after all fields are filled.
   */
  public final boolean uiEvent(DOMUIEvent uie, InputEvent awtEvent, EventListener action) {
    if (action != null) 
      uie.setAction(action);
    uie.setSystemEvent(awtEvent);

    // Modifier keys
    uie.setAltKey(awtEvent.isAltDown());
    uie.setCtrlKey(awtEvent.isControlDown());
    uie.setShiftKey(awtEvent.isShiftDown());
    uie.setMetaKey(awtEvent.isMetaDown());
    uie.setModifiers(awtEvent.getModifiers());

    // Mouse buttons: left = 1, right = 2, middle = 4
    int m = awtEvent.getModifiers();
    // The button value is a bit sum where left is 1, right is 2 and middle is 4. The nested tests
    // cover all eight combinations; for example, left plus right gives 3 and all three give 7.
    short b = 0;
    if ((m & InputEvent.BUTTON1_MASK) != 0) { // is left?
      if ((m & InputEvent.BUTTON2_MASK) != 0) { // is left + middle?
        if ((m & InputEvent.BUTTON3_MASK) != 0) { // right?
          b = 7;
        }
        else {
          b = 5;
        }
      } else {
        if ((m & InputEvent.BUTTON3_MASK) != 0) { // right
          b = 3;
        }
        else {
          b = 1;
        }
      }
    } else {
      if ((m & InputEvent.BUTTON2_MASK) != 0) { // is the middle button pressed?
        if ((m & InputEvent.BUTTON3_MASK) != 0) { // right?
          b = 6;
        }
        else {
          b = 4;
        }
      } else {
        if ((m & InputEvent.BUTTON3_MASK) != 0) { // is the right pressed?
          b = 2;
        }
      }
    }
    uie.setMouseButtons(b);

    Component source = awtEvent.getComponent();
    if (source != null && source instanceof ObjectPainter) {
       uie.setObjectPainter((ObjectPainter)source);
    }
    _cssLayout.handleEvent(uie);

    // After dispatch, a keypress writes the event's char code back into the AWT KeyEvent, so a
    // char code changed during handling reaches the AWT event.
    switch(uie.typeId) {
     case 8: // keypress
       KeyEvent keyEvent = (KeyEvent)awtEvent;
       keyEvent.setKeyChar((char) uie.getCharCode());
       break;
    }
    // A cancelled default consumes the AWT event and returns false. Otherwise the result is true
    // unless the default action was already done.
    if (uie.isDefaultCancelled()) {
       awtEvent.consume();
       return false;
    }
    else {
       return !uie.isDefaultDone();
    }
  }

  protected abstract void onNodeSelectCall(DNode dn);
  protected abstract void onNodeBlurEvent(DOMUIEvent uie, DNode dn);
  protected abstract void onNodeFocusEvent(DOMUIEvent uie, DNode dn);

  /*=============================== DragDrop ===========================*/

  public void packageDropped (String payload) {
    // Dropped package becomes current document
    String url = payload;
    // Fragment and file references are resolved against the document before the scheme test. Only
    // http: and file: results replace the current document; they are loaded as text/html into this
    // viewport after any loading there is stopped. Other payloads are ignored.
    if (url.startsWith("#") || url.startsWith("file:")) {
      url = _pilot.getDDocument().resolveUrl(url);
    }

    if (url.startsWith("http:") || url.startsWith("file:")) {
      String name = _pilot.getPilotViewport().getName();
      _pilot.getStorm().stopLoading(name);
      _pilot.getStorm().renderContent(url, "text/html", name);
    }
  }

  /**
   * Caches the hyperlink under the point, and getDragPayload reads that cache. The cache therefore
   * reflects the most recent call here until docClearSelection clears it.
   */
  public boolean isGestureListeningEnabled (int xPos, int yPos) {
    // A drag started from a hyperlink has priority over the selection drag.
    cachedHyperlinkValue = _cssLayout.getHyperlinkAt(xPos, yPos, getScrollX(), getScrollY());
    if (cachedHyperlinkValue != null) {
      return true;
    } else {
      return _cssLayout.isInSelection(xPos, yPos, getScrollX(), getScrollY());
    }
  }

  /**
   * Returns the cached hyperlink when there is one, otherwise the layout's selected text.
   */
  public String getDragPayload() {
    // A drag started from a hyperlink has priority over the selection drag.
    return cachedHyperlinkValue != null ? cachedHyperlinkValue :
      _cssLayout.getSelectedText();
  }

  public abstract void setDropClient(ICEDropClient dropSource);

  public boolean docIsSelectionActive() {
    return _cssLayout.isSelection();
  }

  /*=============================== Fields ===========================*/

  public boolean enableTextSelection = Defs.booleanProperty("ice.pilots.html4.enableTextSelection", true);

  private ThePilot _pilot;
  private CSSLayout _cssLayout;
  private boolean _ieEmulation;
  private int _documentId;
  private String cachedHyperlinkValue;

  private boolean installDefaultDropClient = Defs.booleanProperty("ice.pilots.html4.useDefaultDropClient", false);

  /**
   * True only when the pilot has a document and a viewport whose document id equals the id stored
   * by bind or do_clear.
   */
  public final boolean checkDocumentId() {
    Viewport viewport = _pilot.getPilotViewport();
    if (_pilot.getDocument() == null) {
      return false;
    }
    else if (viewport == null || _documentId != viewport.getDocumentId()) {
      return false;
    }

    return true;
  }

  public boolean is_msie_event_emulation() {
    return _ieEmulation;
  }

  /*=============================== Delegates ===========================*/

  public final ThePilot getPilot() {
    return _pilot;
  }

  public final boolean isPilotDisposed() {
    return _pilot.isDisposed();
  }

  public final int getDocWidth() {
    return _cssLayout.getWidth();
  }

  public final int getDocHeight() {
    return _cssLayout.getHeight();
  }

  /**
   * When the top box's first child is the BODY block box, its width is returned; a body 800 wide
   * gives 800. Otherwise the full document width is used.
   */
  public final int getBodyWidth() {
    CSSBox bodyBox = _cssLayout.topBox.getFirstChild();
    if (isBodyBox(bodyBox)) {
      return bodyBox.width;
    } else {
      return getDocWidth();
    }
  }

  public final int getBodyHeight() {
    CSSBox bodyBox = _cssLayout.topBox.getFirstChild();
    if (isBodyBox(bodyBox)) {
      return bodyBox.height;
    } else {
      return getDocHeight();
    }
  }

  private boolean isBodyBox(CSSBox box) {
    // 13 is the name id of the BODY element
    if (box != null && box instanceof BlockBox &&
      box.getDomNode().getNameId() == 13) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Runtime exceptions from layout do not reach the caller. They are reported only when Debug.ex
   * is enabled.
   */
  public final void docLayout(int viewportWidth, int viewportHeight) {
    try {
      // Top box is 100% width, 100% height
      _cssLayout.layout(viewportWidth, viewportHeight);
    } catch (RuntimeException ex) {
      if (Debug.ex) {
        Debug.ex(ex);
      }
    }
  }

  public final void docPostLayout() {
    _cssLayout.postLayout();
  }

  /**
   * Dropping the cached hyperlink makes a later getDragPayload fall back to the selected text.
   */
  public final void docClearSelection() {
    _cssLayout.clearSelection();
    cachedHyperlinkValue = null;
  }

  /**
   * Any scroll change turns off the layout's scroll-to-focus setting.
   */
  public final void docScrollChanged(int x,int y){ 
    _cssLayout.setScrollToFocus(false);
  }

  /**
   * The current scroll offsets are passed along with the pane coordinates.
   */
  public final void docMarkDocument(int x, int y) {
    _cssLayout.markDocument(x, y, getScrollX(), getScrollY());
  }

  public final void docSetSelection(int x1, int y1, int x2, int y2) {
    int sx = getScrollX();
    int sy = getScrollY();
    _cssLayout.setSelection(x1, y1, x2, y2, sx, sy);
  }

  public void docHighlightRange(int startPosition, int endPosition) {
    _cssLayout.defineHighlight(startPosition, endPosition);
  }

  public void docClearHighlights() {
    _cssLayout.clearHighlights();
  }

  public final boolean docContainsFixedBoxes() {
    return _cssLayout.containsFixedBoxes();
  }

  public final void docPaint(Graphics g) {
    _cssLayout.paint(g);
  }

  public final void docPaintFixed(Graphics g) {
    _cssLayout.paintFixed(g);
  }

  /**
   * The cast assumes the document returns a DOMUIEvent for each id used here: 8, 9, 10 and 23.
   */
  public final DOMUIEvent createDomUIEvent(int id) {
    return (DOMUIEvent)_pilot.getDDocument().createDOMEvent(id);
  }

  public final ObjectPainter getNodePainter(DNode dn) {
    return _pilot.getView().getNodePainter(dn);
  }

  /**
   * Gaining focus marks the viewport active and the frame focused. Losing focus only clears the
   * frame-focused flag.
   */
  protected final void notifyFocusGain() {
    _pilot.viewportBecameActive(); // notify viewman that it's active now
    _cssLayout.getFocusManager().setFrameFocused(true);
  }

  protected final void notifyFocusLost() {
    _cssLayout.getFocusManager().setFrameFocused(false);
  }

}
