/*
 * Reorders a copy of the user's section list and hands the new order to the user to store.
 */
package flipboard.service;

import java.util.ArrayList;
import java.util.List;

/** Moves the user's section at one index to another index and stores the resulting order. */
final class SectionMoveTask implements Runnable {
    private final User2 user;
    private final int fromIndex;
    private final int toIndex;

    SectionMoveTask(User2 user, int fromIndex, int toIndex) {
        this.user = user;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void run() {
        List<Section> order = new ArrayList<>(user.sections);
        // An out-of-range source index makes the task do nothing.
        if (fromIndex < 0 || fromIndex >= order.size()) {
            return;
        }
        Section moved = order.remove(fromIndex);
        // toIndex is checked against the list after removal, so it may equal the new size. Any
        // out-of-range target puts the section last: moving index 0 of four to index 9 gives the
        // order 1, 2, 3, 0.
        if (toIndex < 0 || toIndex > order.size()) {
            order.add(moved);
        } else {
            order.add(toIndex, moved);
        }
        user.updateSectionPositions(order, true);
    }
}
