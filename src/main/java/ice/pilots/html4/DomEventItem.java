/*
 * Queued document action that hands its stored DOM event to processEvent.
 */
package ice.pilots.html4;

final class DomEventItem extends DocAction {

  DomEventItem(DDocument doc, DOMEvent de) {
    super(doc);
    _de = de;
  }

  protected void doit(DDocument doc) {
    doc.processEvent(_de);
  }

  private DOMEvent _de;
}
