/*
 * Base for screens that show one section. onCreate looks up the section named by the sid extra
 * among the current user's sections. It then finds the item named by extra_current_item in that
 * section and keeps the resolved item for subclasses. The section also serves as the report
 * section and is marked read when the window detaches.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.ActivityUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public abstract class SectionBaseActivity extends FlipboardActivity {
	public Section section;
	@Override
	public Section getReportSection() {
            return section;
        }

	protected FeedItem currentItem;
	protected String currentItemId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skips the lookups when the superclass has already decided to close the activity.
		if(isFinishing())
			return;

		Intent intent = getIntent();
		String sectionId = intent.getStringExtra("sid");
		if (sectionId != null) {
			section = FlipboardManager.requireInstance().getCurrentUser().getSectionById(sectionId);
		}

		// The item is looked up only when a section was found. Only then is currentItemId stored,
		// and currentItem is set from ActivityUtil.resolveItem on the found item.
		String currentItemId = intent.getStringExtra("extra_current_item");
		if (currentItemId != null && section != null) {
			this.currentItemId = currentItemId;
			FeedItem item = section.findItem(currentItemId);

			currentItem = ActivityUtil.resolveItem(item);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Marks the section read once the window detaches; the second argument is passed as null.
		FlipboardManager.requireInstance().markRead(section, null);
	}
}
