package ice.pilots.html4;

import java.awt.event.InputEvent;

import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

/**
 * A key, mouse, focus or scroll event, with the AWT event it came from.
 */
public class DOMUIEvent extends DOMEvent implements UIEvent {

  private int detail;
  private int keyCode;
  private int charCode;
  private boolean altKey;
  private boolean ctrlKey;
  private boolean shiftKey;
  private boolean metaKey;
  private int modifiers;
  /** left 1, right 2, middle 4 */
  private short mouseButtons;
  private ObjectPainter objectPainter;
  private InputEvent systemEvent;

  public AbstractView getView() {
    return null;
  }

  public int getDetail() {
    return detail;
  }

  public void initUIEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
      AbstractView viewArg, int detailArg) {
    initEvent(typeArg, canBubbleArg, cancelableArg);
    detail = detailArg;
  }

  public int getKeyCode() {
    return keyCode;
  }

  void setKeyCode(int keyCode) {
    this.keyCode = keyCode;
  }

  public int getCharCode() {
    return charCode;
  }

  void setCharCode(int charCode) {
    this.charCode = charCode;
  }

  void setAltKey(boolean b) {
    altKey = b;
  }

  void setCtrlKey(boolean b) {
    ctrlKey = b;
  }

  void setShiftKey(boolean b) {
    shiftKey = b;
  }

  void setMetaKey(boolean b) {
    metaKey = b;
  }

  void setModifiers(int m) {
    modifiers = m;
  }

  public short getMouseButtons() {
    return mouseButtons;
  }

  void setMouseButtons(short b) {
    mouseButtons = b;
  }

  void setObjectPainter(ObjectPainter op) {
    objectPainter = op;
  }

  InputEvent getSystemEvent() {
    return systemEvent;
  }

  void setSystemEvent(InputEvent e) {
    systemEvent = e;
  }
}
