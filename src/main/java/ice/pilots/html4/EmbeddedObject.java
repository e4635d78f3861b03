package ice.pilots.html4;

/**
 * What an IFRAME shows: a nested viewport and its pilot.
 */
class EmbeddedObject {

  private ThePilot pilot;

  Object getDocument() {
    return pilot == null ? null : pilot.getDocument();
  }
}
