package ice.pilots.html4;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

/**
 * Allows focus traversal using the arrow keys.
 * This class does not manage which elements are scheduled to receive focus.
 * The parent class, FocusManager, handles determining which elements should
 * receive focus.  This focus traversal model is also sensitive to existing
 * layout.
 */
public class DirectionFocusManager extends FocusManager {

    public DirectionFocusManager(DDocument domDoc, CSSLayout csslay,
                                 ThePilot pilot) {
        super(domDoc, csslay, pilot);
    }

    // Reused bounding boxes of the focused element and of a candidate
    Rectangle curr_bb = new Rectangle();
    Rectangle pot_bb = new Rectangle();

    /**
     * Called by localDFM each time it needs to find the bounding boxes for the
     * previous focused element and for each eligible potential focus element.
     * Stores values into Rectangle bb
     */
    protected void findBoundingBox(int focusIndex, Rectangle bb) {
        // focusIndex must index both cssboxes and domnodes, which are read as parallel lists.
        CSSBox b = (CSSBox) cssboxes.elementAt(focusIndex);
        DNode dn = (DNode) domnodes.elementAt(focusIndex);

        // Clearing first means an area element whose first child box is not an ObjectBox ends up
        // as an empty box at 0,0.
        bb.height = 0;
        bb.width = 0;
        bb.y = 0;
        bb.x = 0;

        if (dn instanceof DAreaElement) {
            // This is an area of a map
            // must find bounds within map
            if (b.getFirstChild() instanceof ObjectBox) {
                ObjectBox ob = (ObjectBox) b.getFirstChild();
                ob.findBoundingBox(bb, (DAreaElement) dn);

            }
        }
        else {
            // handles normal presentation and fixed position things.
            b.findBoundingBox(bb);
        }
    }

    /**
     * Finds the next focusable element.
     * Uses heuristics to determine where focus goes when the RIGHT, LEFT or UP,
     * DOWN arrow keys are pressed.
     */
    protected boolean localDFM(int direction) {
        int newFocus = -1;

        // Marks that no candidate has been found yet; any real distance should be smaller, so the
        // first match in range wins.
        int diff = 100000000;

        Rectangle curr_bb = this.curr_bb;
        Rectangle pot_bb = this.pot_bb;

        curr_bb.height = 0;
        curr_bb.width = 0;
        curr_bb.y = 0;
        curr_bb.x = 0;

        // So, need to find the distance to every other box, and check to see
        // if one of those is on the same line.
        if (theFocusedElement == -1) {
            // Nothing focused yet, start from the default box.
            newFocus = focusDefaultBox();
        }
        else {
            findBoundingBox(theFocusedElement, curr_bb);

            // Every key other than RIGHT and LEFT takes this vertical branch, and any key other
            // than UP is handled as DOWN.
            if ((direction != KeyEvent.VK_RIGHT) &&
                (direction != KeyEvent.VK_LEFT)) {
                for (int i = 0; i < cssboxes.size(); i++) {
                    boolean dir = false;
                    if ( (i != theFocusedElement) && (!isDisabled(i))) {
                        // determine if there is a swath that intersects the
                        // current box
                        findBoundingBox(i, pot_bb);
                        // I will leave out pot_bb's that are not on screen
                        if (isOnScreen(pot_bb)) {
                            int dist = diff + 100; // just to start it out as a non-issue
                            if (direction == KeyEvent.VK_UP) {
                                // For UP, the candidate's bottom edge must be at or above the
                                // current top edge. With curr.y=100, pot.y=60 and pot.height=30,
                                // dist is 10.
                                if (pot_bb.y + pot_bb.height > curr_bb.y) {
                                    continue; // not possible
                                }
                                dist = curr_bb.y - pot_bb.y - pot_bb.height;
                                dir = true;
                            }
                            else {
                                // For DOWN, the candidate's top edge must be at or below the
                                // current bottom edge.
                                if (pot_bb.y < curr_bb.y + curr_bb.height) {
                                    continue; // not possible
                                }
                                // possible, record amount of difference
                                dist = pot_bb.y - curr_bb.y - curr_bb.height;
                                dir = true;
                            }
                            if (dir) {
                                // Only candidates that overlap the current box horizontally count,
                                // so focus stays in the same column.
                                if ( (pot_bb.x < curr_bb.x + curr_bb.width) &&
                                    (pot_bb.x + pot_bb.width > curr_bb.x)) {
                                    if (dist < diff) {
                                        // worth recording
                                        diff = dist;
                                        newFocus = i;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else { // arrow key pressed is right or left
                boolean done = false;
                // Horizontal moves ignore candidates more than half the view width away, as
                // measured below.
                int closeLimit = viewDimension.width / 2;
                int closestHDistance = diff;
                for (int i = 0; i < cssboxes.size(); i++) {
                    if ( (i != theFocusedElement) && (!isDisabled(i))) {
                        // checked for intersection
                        findBoundingBox(i, pot_bb);
                        if (isOnScreen(pot_bb)) {
                            // first exclude items entirely to the wrong side
                            if (direction == KeyEvent.VK_RIGHT) {
                                // For RIGHT, skip candidates whose right edge lies left of the
                                // current right edge.
                                if (pot_bb.x + pot_bb.width <
                                    curr_bb.x + curr_bb.width) {
                                    continue;
                                }
                            }
                            else {
                                if (pot_bb.x > curr_bb.x + curr_bb.width) {
                                    continue;
                                }
                            }

                            // find the shortest horizontal distance.
                            int hDistance; // distance to left or right
                            if (direction == KeyEvent.VK_RIGHT) {
                                hDistance = pot_bb.x - (curr_bb.x + curr_bb.width);
                            }
                            else {
                                hDistance = curr_bb.x - (pot_bb.x + pot_bb.width);
                            }

                            // A negative distance means the candidate overlaps the current box
                            // horizontally, so it is skipped along with ones that are too far.
                            if (hDistance < 0 || hDistance > closeLimit) {
                               continue; // it's too far away.
                            }

                            // check for vertical range
                            if ( (pot_bb.y < curr_bb.y + curr_bb.height) &&
                                 (pot_bb.y + pot_bb.height > curr_bb.y)) {
                               // vertical coverage.  winner?
                               if (hDistance < closestHDistance) {
                                  newFocus = i;
                                  done = true;
                                  closestHDistance = hDistance;
                               }
                            }
                        }
                    }
                }

                // With no same-row candidate, this walks document order from the focused element,
                // forward for RIGHT and backward for LEFT.
                if (!done) {
                    int next;
                    if (direction == KeyEvent.VK_RIGHT) {
                        next = 1;
                    }
                    else {
                        next = -1;
                    }
                    int i;
                    for (i = theFocusedElement + next;
                         (!done) && (i >= 0) && (i < cssboxes.size());
                         i = i + next) {

                        findBoundingBox(i, pot_bb);

                        // allowing it to be on the end of the previous line
                        // doesn't seem like the right choice...
                        if (next == 1) {
                            if (pot_bb.x + pot_bb.width >= curr_bb.x) {
                                done = true;
                            }
                        }
                        else {
                            if (pot_bb.x <= curr_bb.x + curr_bb.width) {
                                done = true;
                            }
                        }
                        // A disabled or off-screen element clears the match so the walk goes on
                        // past it.
                        if ( (isDisabled(i)) || (!(isOnScreen(pot_bb)))) {
                            done = false;
                        }
                    }
                    // the loop advanced once more past the found element
                    if (done) {
                        newFocus = i - next;
                    }
                    else {
                        newFocus = -1;
                    }
                }
            }
        }
        // -1 means no candidate was found; focus is left as it was and false is returned.
        if (newFocus != -1) {
            setFocusedBox(newFocus);
            return true;
        }

        return false;
    }

}
