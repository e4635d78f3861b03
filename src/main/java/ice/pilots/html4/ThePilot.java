package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The HTML pilot of one viewport: it parses a location into a document, builds its layout and
 * shows it in its pane.
 */
public class ThePilot {

  private StormBase storm;
  private Viewport viewport;
  private DDocument document;
  private CSSLayout cssLayout;
  private AwtDocPane pane;
  private DomView view;
  FramesetData framesetData;
  private boolean disposed;

  public ThePilot(StormBase storm, Viewport viewport) {
    this.storm = storm;
    this.viewport = viewport;
  }

  /**
   * A location is a URL or a file name.
   */
  static URL toURL(String location) throws MalformedURLException {
    try {
      return new URL(location);
    } catch (MalformedURLException ex) {
      return new File(location).getAbsoluteFile().toURI().toURL();
    }
  }

  public void render(String location) {
    DDocument d;
    try {
      URL url = toURL(location);
      InputStream in = url.openStream();
      try {
        InputSource src = new InputSource(in);
        src.setSystemId(url.toString());
        d = (DDocument)new DocumentBuilderHTML().parse(src);
      } finally {
        in.close();
      }
    } catch (IOException ex) {
      Debug.p("can't load " + location + ": " + ex);
      return;
    } catch (SAXException ex) {
      Debug.p("can't parse " + location + ": " + ex);
      return;
    }
    show(d);
  }

  private void show(DDocument d) {
    if (cssLayout != null) cssLayout.dispose();
    if (framesetData != null) framesetData.dispose();
    document = d;
    if (pane == null) pane = new AwtDocPane();
    view = new DomView(this);
    document.domView = view;
    cssLayout = new CSSLayout(this, document, pane);
    pane.bind(this, cssLayout);
    pane.do_clear();
    // A FRAMESET page shows its frames, not its boxes
    framesetData = FramesetData.create(this);
    if (framesetData == null) pane.revalidate();
    else pane.revalidate(0, 0, getComponent().getWidth(), getComponent().getHeight());
  }

  /**
   * The document changed: build its boxes again, lay them out and paint them.
   */
  void relayout() {
    if (cssLayout == null) return;
    cssLayout.rebuild();
    pane.revalidate();
    pane.getPaneComponent().repaint();
  }

  public Component getComponent() {
    return pane == null ? null : pane.getPaneComponent();
  }

  /**
   * An embedding program sees the pane's keys first through the callback.
   */
  public void setKeyEventCallback(KeyEventCallback callback) {
    pane.setKeyEventCallback(callback);
  }

  public DDocument getDDocument() {
    return document;
  }

  public Document getDocument() {
    return document;
  }

  public Viewport getPilotViewport() {
    return viewport;
  }

  public StormBase getStorm() {
    return storm;
  }

  /**
   * Lays the document out at width x height without the pane's scroll bars, for a host that
   * prints it a page at a time; returns the document's height.
   */
  public int layoutForPrinting(int width, int height) {
    pane.docLayout(width, height);
    return cssLayout.getHeight();
  }

  DomView getView() {
    return view;
  }

  CSSLayout getLayout() {
    return cssLayout;
  }

  DocPaneXml getPane() {
    return pane;
  }

  public boolean isDisposed() {
    return disposed;
  }

  public void dispose() {
    if (cssLayout != null) cssLayout.dispose();
    disposed = true;
  }

  /**
   * The host makes the viewport the active one; the stand-in has no notion of it.
   */
  void viewportBecameActive() {
  }
}
