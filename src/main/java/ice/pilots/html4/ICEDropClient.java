package ice.pilots.html4;

/**
 * What a drag and drop installed on a pane asks of it.
 */
public interface ICEDropClient {

  /** A URL or text was dropped on the pane. */
  void packageDropped(String payload);

  /** Whether a drag may start at the point. */
  boolean isGestureListeningEnabled(int xPos, int yPos);

  /** What a drag from the pane carries. */
  String getDragPayload();

  boolean docIsSelectionActive();
}
