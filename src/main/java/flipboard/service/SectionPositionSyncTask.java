package flipboard.service;

import java.util.List;

/** Writes the new positions of sections that were moved to the user's database. */
final class SectionPositionSyncTask implements Runnable {
    private final User2 user;
    private final List<Section> changed;

    SectionPositionSyncTask(User2 user, List<Section> changed) {
        this.user = user;
        this.changed = changed;
    }

    @Override
    public void run() {
        for (Section section : changed) {
            user.saveSection(section);
        }
    }
}
