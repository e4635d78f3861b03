import ice.storm.StormBase;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Does the host's part: opens the page given (a file or a URL) in a window.
 * Usage: Browse page.html
 */
public class Browse {

  public static void main(String[] args) {
    String page = args.length > 0 ? args[0] : "example/sample.html";
    StormBase storm = new StormBase();
    storm.renderContent(page, "text/html", "main");
    Frame frame = new Frame("html4 pilot: " + page);
    frame.add(storm.getViewport("main").getPilot().getComponent());
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    frame.setSize(800, 600);
    frame.setVisible(true);
  }
}
