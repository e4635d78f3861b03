package ice.pilots.html4;

import java.awt.Component;
import java.awt.Container;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The frames of a page whose body is a FRAMESET. Each FRAME shows its src in a viewport of its
 * own, whose component is placed in the page's pane; a nested FRAMESET is a FramesetData of its
 * own. Dividers lie between the rows and the columns.
 */
class FramesetData {

  /** The width of a divider between two frames. */
  static final int DIVIDER = 4;

  private String rows;
  private String cols;
  /** The cells row by row: the ThePilot of a FRAME (null without src) or a FramesetData. */
  private Vector cells = new Vector();
  /** The vertical dividers, then the horizontal ones (null when the pane makes none). */
  private Vector dividers = new Vector();
  private Container container;

  /**
   * The frames of the pilot's document, or null when its root or body holds no FRAMESET.
   */
  static FramesetData create(ThePilot pilot) {
    DNode root = (DNode)pilot.getDDocument().getDocumentElement();
    if (root == null) return null;
    DElement fs = child(root, 34);
    // The FRAMESET is looked for directly under the root, then one level deeper under another
    // child of the root.
    if (fs == null && child(root, 13) != null) fs = child(child(root, 13), 34);
    return fs == null ? null : new FramesetData(fs, pilot, (Container)pilot.getComponent());
  }

  private static DElement child(DNode n, int tagId) {
    for (DNode c = n.getFirstDChild(); c != null; c = c.next) {
      if (c.tagId == tagId) return (DElement)c;
    }
    return null;
  }

  FramesetData(DElement frameset, ThePilot pilot, Container container) {
    rows = frameset.getAttribute(92);
    cols = frameset.getAttribute(28);
    this.container = container;
    // Only rows times cols cells are taken. Further children are ignored, and other tags fill no
    // cell.
    int n = count(rows) * count(cols);
    for (DNode c = frameset.getFirstDChild(); c != null && cells.size() < n; c = c.next) {
      if (c.tagId == 33) {
        ThePilot p = EmbeddedObject.open((DElement)c, pilot, "frame");
        // Every FRAME keeps its cell, even one without a component, so the cells line up with the
        // grid.
        if (p != null && p.getComponent() != null) container.add(p.getComponent());
        cells.addElement(p);
      } else if (c.tagId == 34) {
        cells.addElement(new FramesetData((DElement)c, pilot, container));
      }
    }
    // There is one divider between each pair of columns and each pair of rows: 3 rows and 2 cols
    // give 3 dividers.
    for (int i = count(rows) + count(cols) - 2; i > 0; i--) {
      Component d = pilot.getPane().createFramesDividerComponent();
      if (d != null) container.add(d);
      dividers.addElement(d);
    }
  }

  private static int count(String spec) {
    return spec == null ? 1 : Math.max(1, new StringTokenizer(spec, ",").countTokens());
  }

  /**
   * Shares the area x, y, w, h (in the pane's component) among the cells and the dividers.
   */
  void layout(int x, int y, int w, int h) {
    // Dividers take their room before the sharing, so 2 cols in 300 px leave 296.
    int[] ws = share(cols, w - (count(cols) - 1) * DIVIDER);
    int[] hs = share(rows, h - (count(rows) - 1) * DIVIDER);
    int k = 0, cy = y;
    for (int r = 0; r < hs.length; r++) {
      int cx = x;
      for (int c = 0; c < ws.length && k < cells.size(); c++) {
        Object o = cells.elementAt(k++);
        if (o instanceof FramesetData) {
          ((FramesetData)o).layout(cx, cy, ws[c], hs[r]);
        } else if (o != null && ((ThePilot)o).getComponent() != null) {
          ((ThePilot)o).getComponent().setBounds(cx, cy, ws[c], hs[r]);
        }
        cx += ws[c] + DIVIDER;
      }
      cy += hs[r] + DIVIDER;
    }
    int d = 0, p = x;
    for (int c = 0; c < ws.length - 1; c++) {
      p += ws[c];
      placeDivider(d++, p, y, DIVIDER, h);
      p += DIVIDER;
    }
    p = y;
    for (int r = 0; r < hs.length - 1; r++) {
      p += hs[r];
      placeDivider(d++, x, p, w, DIVIDER);
      p += DIVIDER;
    }
  }

  private void placeDivider(int i, int x, int y, int w, int h) {
    Component c = (Component)dividers.elementAt(i);
    if (c != null) c.setBounds(x, y, w, h);
  }

  /**
   * Shares total among the lengths of a rows or cols list: pixels, percentages of the total,
   * then what is left by the weights of the * lengths ("*" is 1*). Without * lengths, or when
   * the others take more than the total, the others are scaled to fill it.
   */
  static int[] share(String spec, int total) {
    // Negative room, from dividers wider than the area, counts as none.
    if (total < 0) total = 0;
    StringTokenizer st = new StringTokenizer(spec == null ? "*" : spec, ",");
    int n = Math.max(1, st.countTokens());
    int[] size = new int[n];
    int[] weight = new int[n];
    int fixed = 0, weights = 0;
    for (int i = 0; i < n; i++) {
      String s = st.hasMoreTokens() ? st.nextToken().trim() : "*";
      int last = s.length() - 1;
      if (s.endsWith("*")) {
        // A bare * has weight 1.
        weight[i] = last == 0 ? 1 : CSSUtil.parseInt(s.substring(0, last), 1);
        weights += weight[i];
      } else if (s.endsWith("%")) {
        size[i] = total * CSSUtil.parseInt(s.substring(0, last), 0) / 100;
      } else {
        size[i] = CSSUtil.parseInt(s, 0);
      }
      fixed += size[i];
    }
    int left = total - fixed, end = -1;
    if (weights > 0 && left >= 0) {
      int rest = left;
      for (int i = 0; i < n; i++) {
        if (weight[i] == 0) continue;
        // Weighted entries share what the fixed lengths leave. For example, "100,*,2*" over 400
        // gives 100, 100, 200.
        size[i] = rest * weight[i] / weights;
        left -= size[i];
        end = i;
      }
    } else if (fixed > 0) {
      left = total;
      for (int i = 0; i < n; i++) {
        // Scales the fixed lengths to fill the total, using long so the product cannot overflow.
        // Weighted entries get 0. For example, "100,100" over 300 gives 150 each.
        size[i] = (int)((long)size[i] * total / fixed);
        left -= size[i];
        if (size[i] > 0) end = i;
      }
    }
    // The rounding rest goes to the last entry that was given a size, so the sizes add up to the
    // total.
    if (end >= 0) size[end] += left;
    return size;
  }

  /**
   * Takes the frames and dividers out of the pane's component.
   */
  void dispose() {
    for (int i = 0; i < cells.size(); i++) {
      Object o = cells.elementAt(i);
      if (o instanceof FramesetData) {
        ((FramesetData)o).dispose();
      } else if (o != null && ((ThePilot)o).getComponent() != null) {
        container.remove(((ThePilot)o).getComponent());
      }
    }
    for (int i = 0; i < dividers.size(); i++) {
      if (dividers.elementAt(i) != null) container.remove((Component)dividers.elementAt(i));
    }
  }
}
