package ice.storm;

import java.util.Hashtable;

/**
 * Stand-in for the host framework: it keeps the named viewports and hands each text/html
 * location to the HTML pilot of its viewport. Loading is synchronous here.
 */
public class StormBase {

  private Hashtable viewports = new Hashtable();

  public StormBase() {
  }

  /**
   * Finds the named viewport, making it on first use.
   */
  public Viewport getViewport(String name) {
    Viewport vp = (Viewport)viewports.get(name);
    if (vp == null) {
      vp = new Viewport(this, name);
      viewports.put(name, vp);
    }
    return vp;
  }

  public void renderContent(String location, String contentType, String viewportName) {
    if (!"text/html".equals(contentType)) {
      throw new IllegalArgumentException("no pilot for " + contentType);
    }
    getViewport(viewportName).showDocument(location);
  }

  /**
   * Loads here finish before renderContent returns, so nothing is left to stop.
   */
  public void stopLoading(String viewportName) {
  }
}
