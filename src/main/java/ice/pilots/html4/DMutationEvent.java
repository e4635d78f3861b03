package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

public class DMutationEvent extends DOMEvent implements MutationEvent {

  private Node relatedNode;
  private String prevValue;
  private String newValue;
  private String attrName;
  private short attrChange;

  public Node getRelatedNode() {
    return relatedNode;
  }

  public String getPrevValue() {
    return prevValue;
  }

  public String getNewValue() {
    return newValue;
  }

  public String getAttrName() {
    return attrName;
  }

  public short getAttrChange() {
    return attrChange;
  }

  public void initMutationEvent(String typeArg, boolean canBubbleArg, boolean cancelableArg,
      Node relatedNodeArg, String prevValueArg, String newValueArg, String attrNameArg,
      short attrChangeArg) {
    initEvent(typeArg, canBubbleArg, cancelableArg);
    relatedNode = relatedNodeArg;
    prevValue = prevValueArg;
    newValue = newValueArg;
    attrName = attrNameArg;
    attrChange = attrChangeArg;
  }
}
