package ice.pilots.html4;

/**
 * The view a pilot gives its document: the painters of its nodes, focus calls from scripts,
 * relayout after a change and loading of new pages.
 */
class DomView {

  private ThePilot pilot;

  DomView(ThePilot pilot) {
    this.pilot = pilot;
  }

  ThePilot getPilot() {
    return pilot;
  }

  /**
   * The painter of the replaced content of the node's box, or null.
   */
  ObjectPainter getNodePainter(DNode dn) {
    // Replaced content is the box's first child. When the node has no box, or the child is another
    // kind of box, the result is null.
    CSSBox b = pilot.getLayout().findBox(dn);
    if (b != null && b.getFirstChild() instanceof ObjectBox) {
      return ((ObjectBox)b.getFirstChild()).getObjectPainter();
    }
    return null;
  }

  /**
   * focus(), blur() and select() from scripts; the focus manager tells the pane.
   */
  void processFocusCall(DNode dn) {
    pilot.getLayout().getFocusManager().focusNode(dn);
  }

  void processBlurCall(DNode dn) {
    pilot.getLayout().getFocusManager().blurNode(dn);
  }

  void processSelectCall(DNode dn) {
    // select() focuses the node before the pane handles the selection.
    processFocusCall(dn);
    pilot.getPane().onNodeSelectCall(dn);
  }

  void mutate() {
    pilot.relayout();
  }

  /**
   * Shows the URL in the pilot's viewport.
   */
  void load(String url) {
    String name = pilot.getPilotViewport().getName();
    // The viewport's current load stops before the new one starts.
    pilot.getStorm().stopLoading(name);
    pilot.getStorm().renderContent(url, "text/html", name);
  }
}
