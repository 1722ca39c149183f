/*
 * Drawer list item whose title is the current edition's display name and whose description comes
 * from a string resource; getItemType reports 10.
 */
package flipboard.model;

import flipboard.service.ContentGuideManager;
import flipboard.service.FlipboardManager;

import app.res3.StringRes;

public class GuideSwitch extends ContentDrawerListItemBase {
    public GuideSwitch() {
        ConfigEdition edition = ContentGuideManager.getCurrentEdition();
        // The title stays null when there is no current edition.
        this.title = edition != null ? edition.displayName : null;
        this.description = String.valueOf(FlipboardManager.requireInstance().getContext().getString(StringRes
                .guide_switch_description));
    }


    @Override
    public int getItemType() {
        return 10;
    }
}
