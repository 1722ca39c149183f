/*
 * Adds the share, block and mute entries to a section's overflow menu. After its own action, each
 * entry calls the given onItemClicked.
 */
package menus

import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import app.ads2.SocialHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import resources.R

/** Menu entries shared by every section. */
object SectionMenus {
    object Overflow {
        fun addSectionItems(menu: MenuPopup, activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData,
                            navFrom: String, showBlock: Boolean, showMute: Boolean, onItemClicked: () -> Unit) {
            // Share is always added. Block and mute depend on the flags below.
            menu.addItemByTitle(activity.getString(R.string.share)) {
                SocialHelper.shareSectionUrl(activity, section, navFrom)
                onItemClicked()
            }
            if (showBlock) {
                menu.addItemByTitle(activity.getString(R.string.block_button)) {
                    SocialHelper.toggleSectionBlock(section, activity = activity)
                    onItemClicked()
                }
            }
            // Mute needs both showMute and a profileSectionLink on the section's meta. Otherwise
            // no entry is added.
            if (showMute) {
                section.meta.profileSectionLink?.let { link ->
                    menu.addItemByTitle(activity.getString(R.string.mute_button)) {
                        SocialHelper.showMuteProfileDialog(activity, link)
                        onItemClicked()
                    }
                }
            }
        }
    }
}
