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
    CSSBox b = pilot.getLayout().findBox(dn);
    if (b != null && b.getFirstChild() instanceof ObjectBox) {
      return ((ObjectBox)b.getFirstChild()).getObjectPainter();
    }
    return null;
  }

  void processFocusCall(DNode dn) {
  }

  void processBlurCall(DNode dn) {
  }

  void processSelectCall(DNode dn) {
  }

  void mutate() {
    pilot.relayout();
  }

  /**
   * Shows the URL in the pilot's viewport.
   */
  void load(String url) {
    String name = pilot.getPilotViewport().getName();
    pilot.getStorm().stopLoading(name);
    pilot.getStorm().renderContent(url, "text/html", name);
  }
}
