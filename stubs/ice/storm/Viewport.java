package ice.storm;

import ice.pilots.html4.ThePilot;

/**
 * Stand-in for the host framework's viewport: a named place that shows one document at a time
 * through its pilot. The document id changes with each new document.
 */
public class Viewport {

  private StormBase storm;
  private String name;
  private int documentId;
  private ThePilot pilot;

  Viewport(StormBase storm, String name) {
    this.storm = storm;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public int getDocumentId() {
    return documentId;
  }

  public StormBase getStorm() {
    return storm;
  }

  public ThePilot getPilot() {
    return pilot;
  }

  void showDocument(String location) {
    if (pilot == null) pilot = new ThePilot(storm, this);
    Object shown = pilot.getDocument();
    documentId++;
    pilot.render(location);
    // a page that can't be loaded, or a fragment of the one shown, keeps its id
    if (pilot.getDocument() == shown) documentId--;
  }
}
