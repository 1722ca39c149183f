/*
 * Records a feed item's page position within a franchise group and converts it to and from a
 * Bundle. toBundle stores only the item and section ids plus the plain fields. fromBundle looks
 * both ids up again in the current user's sections, so restoring works only while that section and
 * item can still be found.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class FranchiseGroupItem {
	public final FeedItem feedItem;
	/**
	 * -1 marks a position that has not been set; fromBundle copies whatever int is stored under
	 * these keys.
	 */
	public int pageInFranchise = -1;
	public int totalPagesInFranchise = -1;
	String remoteId;
	String title;
	public String footerTitle;

	public FranchiseGroupItem(FeedItem feedItem) {
		this.feedItem = feedItem;
	}

	/**
	 * Returns null when the stored section id matches no section of the current user, or when the
	 * item id is not found in that section, so callers must handle a missing item.
	 */
	public static FranchiseGroupItem fromBundle(Bundle b) {
		String sectionId = b.getString("franchiseGroupItemSectionId");
		Section franchiseGroupSection = FlipboardManager.requireInstance().getCurrentUser().findSectionByRemoteId(sectionId);
		if (franchiseGroupSection == null) {
			return null;
		}
		FeedItem feedItem = franchiseGroupSection.findItem(b.getString("franchiseGroupItemId"));
		if (feedItem == null) {
			return null;
		}
		FranchiseGroupItem franchiseGroupItem = new FranchiseGroupItem(feedItem);
		franchiseGroupItem.pageInFranchise = b.getInt("pageInFranchise");
		franchiseGroupItem.totalPagesInFranchise = b.getInt("totalPagesInFranchise");
		franchiseGroupItem.remoteId = b.getString("remoteid");
		franchiseGroupItem.title = b.getString("title");
		franchiseGroupItem.footerTitle = b.getString("footerTitle");
		return franchiseGroupItem;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString("franchiseGroupItemId", feedItem.getId());
		// The section id saved here is the value fromBundle passes to findSectionByRemoteId when
		// restoring.
		b.putString("franchiseGroupItemSectionId", feedItem.getSectionID());
		b.putString("title", title);
		b.putString("footerTitle", footerTitle);
		b.putString("remoteid", remoteId);
		b.putInt("pageInFranchise", pageInFranchise);
		b.putInt("totalPagesInFranchise", totalPagesInFranchise);
		return b;
	}
}
