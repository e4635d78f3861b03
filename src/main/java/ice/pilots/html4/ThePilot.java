package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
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
      // Not a URL: taken as a file path, relative to the working directory.
      return new File(location).getAbsoluteFile().toURI().toURL();
    }
  }

  /**
   * A location with a fragment shows its element at the top; a fragment of the document shown
   * is only scrolled to.
   */
  public void render(String location) {
    DDocument d;
    URL url;
    try {
      url = toURL(location);
      // A fragment in the document already shown scrolls only, with no reload; sameFile ignores
      // the fragment.
      if (url.getRef() != null && document != null && url.sameFile(document.getBaseURL())) {
        scrollTo(url.getRef());
        return;
      }
      InputStream in = url.openStream();
      try {
        InputSource src = new InputSource(in);
        src.setSystemId(url.toString());
        d = (DDocument)new DocumentBuilderHTML().parse(src);
      } finally {
        // Closed even when parsing fails.
        in.close();
      }
    } catch (IOException ex) {
      // Load or parse errors leave the current document shown.
      Debug.p("can't load " + location + ": " + ex);
      return;
    } catch (SAXException ex) {
      Debug.p("can't parse " + location + ": " + ex);
      return;
    }
    show(d);
    // Scrolls after show, once the boxes exist.
    if (url.getRef() != null) scrollTo(url.getRef());
  }

  /**
   * Scrolls the element whose id, or an A's name, is ref to the top; the page's top when none is.
   */
  private void scrollTo(String ref) {
    // An id wins over an A's name.
    DNode e = (DNode)document.getElementById(ref);
    NodeList as = document.getElementsByTagName("a");
    for (int i = 0; e == null && i < as.getLength(); i++) {
      if (ref.equals(((DElement)as.item(i)).getName())) e = (DNode)as.item(i);
    }
    CSSBox b = e == null ? null : cssLayout.findBox(e);
    Rectangle r = new Rectangle();
    if (b != null) b.findBoundingBox(r);
    // With no element or box, r stays at 0, which scrolls to the top.
    pane.scrollTo(0, r.y);
  }

  private void show(DDocument d) {
    // The old layout and frameset are disposed before the new document replaces them; the pane is
    // reused.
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
    // A frameset revalidates the whole component area.
    if (framesetData == null) pane.revalidate();
    else pane.revalidate(0, 0, getComponent().getWidth(), getComponent().getHeight());
  }

  /**
   * The document changed: build its boxes again, lay them out and paint them.
   */
  void relayout() {
    // Does nothing before the first document is shown.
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

  /**
   * An embedding program is told of each new scroll position of the pane.
   */
  public void setScrollPositionChangeCallback(ScrollPositionChangeCallback callback) {
    pane.setScrollPositionChangeCallback(callback);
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
    // Needs a shown document, since the pane and layout exist only after the first show.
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
    // The layout is disposed first; isDisposed reports true from here on.
    disposed = true;
  }

  /**
   * The host makes the viewport the active one; the stand-in has no notion of it.
   */
  void viewportBecameActive() {
  }
}
