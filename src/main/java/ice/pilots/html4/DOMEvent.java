package ice.pilots.html4;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * A DOM event. The type is an id (see DDocument.createDOMEvent); a type made by a script with
 * another name has the id 0.
 */
public class DOMEvent implements Event {

  static final String[] TYPES = {
    null, "click", "dblclick", "mousedown", "mouseup", "mouseover", "mousemove", "mouseout",
    "keypress", "keydown", "keyup", "focus", "blur", "load", "unload", "abort", "error",
    "select", "change", "submit", "reset", "resize", "scroll", "help", "DOMFocusIn",
    "DOMFocusOut", "DOMActivate", "DOMSubtreeModified", "DOMCharacterDataModified",
    "DOMNodeInserted", "DOMNodeRemoved", "DOMAttrModified"
  };

  /** The events that don't bubble: focus, blur, load, unload, abort, error, resize. */
  private static final String NOT_BUBBLING = ",11,12,13,14,15,16,21,";

  int typeId;
  private String type;
  DNode target;
  DNode currentTarget;
  short phase;
  private boolean bubbles;
  private boolean cancelable = true;
  boolean stopped;
  boolean cancelled;
  boolean defaultDone;
  EventListener action;
  private long timeStamp = System.currentTimeMillis();

  void setTypeId(int id) {
    typeId = id;
    type = TYPES[id];
    bubbles = NOT_BUBBLING.indexOf("," + id + ",") < 0;
  }

  public String getType() {
    return type;
  }

  public EventTarget getTarget() {
    return target;
  }

  public EventTarget getCurrentTarget() {
    return currentTarget;
  }

  public short getEventPhase() {
    return phase;
  }

  public boolean getBubbles() {
    return bubbles;
  }

  public boolean getCancelable() {
    return cancelable;
  }

  public long getTimeStamp() {
    return timeStamp;
  }

  public void stopPropagation() {
    stopped = true;
  }

  public void preventDefault() {
    if (cancelable) cancelled = true;
  }

  public void initEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg) {
    typeId = 0;
    for (int i = 1; i < TYPES.length; i++) {
      if (TYPES[i].equals(eventTypeArg)) typeId = i;
    }
    type = eventTypeArg;
    bubbles = canBubbleArg;
    cancelable = cancelableArg;
  }

  /**
   * The default action, run after the listeners unless one of them cancelled it.
   */
  void setAction(EventListener action) {
    this.action = action;
  }

  boolean isDefaultCancelled() {
    return cancelled;
  }

  boolean isDefaultDone() {
    return defaultDone;
  }
}
