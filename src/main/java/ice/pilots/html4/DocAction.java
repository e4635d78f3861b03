package ice.pilots.html4;

import java.awt.EventQueue;

/**
 * A document action queued to run later on the event thread; queued actions run in order.
 */
abstract class DocAction implements Runnable {

  private DDocument doc;

  DocAction(DDocument doc) {
    this.doc = doc;
  }

  /**
   * Runs run() later on the AWT event thread, after any events already queued.
   */
  void post() {
    EventQueue.invokeLater(this);
  }

  public void run() {
    doit(doc);
  }

  protected abstract void doit(DDocument doc);
}
