/*
 * Serves cached feed items to other apps as rows of a fixed eight-column cursor. A query names a
 * category, language, country and content type in its selection arguments. The provider resolves
 * these to a section id through ExternalLibraryRouter, reads that section's items from the disk
 * cache and keeps only those fitting the requested type. Invalid input at any step yields an empty
 * cursor rather than an exception. The provider stores nothing, so its write methods do no work.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.io.SectionCache;
import flipboard.model.FeedItem;

import java.util.List;
import java.util.Locale;

import app.ads2.FlipLog;

public class FLFeedItemContentProvider extends ContentProvider {

	public enum ContentType {
		TEXT,
		AUDIO
	}

	/**
	 * Match code 1 is the item list on either authority. Code 2, a single numbered item, is
	 * registered only for the non-debug authority.
	 */
	private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", 1);
		uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", 1);
		uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", 2);
	}

	/**
	 * Row values must stay in the same order as the column names built in query. Text falls back
	 * to the stripped excerpt when there is no full text, and time is the creation date rendered
	 * as a string.
	 */
	private void addItemRow(MatrixCursor cursor, FeedItem item, ContentType whichType) {
		String text = (item.getFullText() != null) ? item.getFullText() : item.getStrippedExcerptText();
		String dateCreatedTime = String.valueOf(item.getDateCreated());
		String[] row = new String[] {
				item.getId(), item.getStrippedTitle(), text, item.getPublisher(), whichType.name(), item.getSourceURL(), item.getNextPageKey(), dateCreatedTime
		};
		cursor.addRow(row);
	}

	/**
	 * Text requests keep posts with non-empty full or excerpt text. Audio requests keep audio
	 * items that have a URL themselves or whose first inline item has one; in the latter case that
	 * inline item supplies the whole row. Items matching neither type are dropped without a log
	 * entry.
	 */
	private void addItemIfValid(FeedItem item, ContentType whichOne, MatrixCursor cursor) {
		if (whichOne == ContentType.TEXT  && item.isPost()) {
			if ((item.getFullText() != null && item.getFullText().length() > 0)
					|| (item.getStrippedExcerptText() != null && item.getStrippedExcerptText().length() > 0)) {
				addItemRow(cursor, item, whichOne);
			} else {
				FlipLog.get("Content provider").warn("Text item without text, skipping");
			}
		} else if (whichOne == ContentType.AUDIO && item.isAudio()) {
			FeedItem podcastItem = item;
			if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0
					&& item.getInlineItems().get(0).getAudioURL() != null) {
				podcastItem = item.getInlineItems().get(0);
			}

			if (podcastItem.getAudioURL() != null) {
				addItemRow(cursor, podcastItem, whichOne);
			} else {
				FlipLog.get("Content provider").warn("Audio item without a URL, skipping");
			}
		}
	}

	@Override
	public String getType(Uri uri) {
		String result;
		// Code 1 yields the directory MIME type and code 2 the single-item type; any other URI
		// throws.
		switch (uriMatcher.match(uri)) {
			case 1:
				result = "vnd.android.cursor.dir/vnd.flipboard.feeditems";
				break;
			case 2:
				result = "vnd.android.cursor.item/vnd.flipboard.feeditems";
				break;
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return result;
	}

	@Override
	public boolean onCreate() {
		// Logging is initialised here so the warnings written during queries have a context.
		FlipLog.init(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored; the given URI is handed back unchanged.
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		// Reports zero rows changed.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reports zero rows deleted.
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		// Columns come back in this order whatever projection the caller passes.
		MatrixCursor cursor = new MatrixCursor(new String[] {
				"_id", "title", "text", "author", "type", "sourceurl", "pagekey", "time"
		});
		ContentType whichOne;
		String section;
		String language;
		String country;
		Locale locale;
		String sectionId;

		// The selection text, projection and sort order are ignored. Exactly four non-null
		// arguments are required, in the order category, language, country, content type, e.g.
		// {"news", "en", "us", "AUDIO"}.
		if (selectionArgs == null || selectionArgs.length != 4 || selectionArgs[0] == null || selectionArgs[1] == null
				|| selectionArgs[2] == null || selectionArgs[3] == null) {
			FlipLog.get("Content provider").warn("Invalid selection parameters - selection parameters are required");
			return cursor;
		}

		section = selectionArgs[0];
		language = selectionArgs[1];
		country = selectionArgs[2];

		try {
			// The type must match a constant name exactly, so "audio" fails and returns an empty
			// cursor.
			whichOne = ContentType.valueOf(selectionArgs[3]);
		} catch (IllegalArgumentException iae) {
			FlipLog.mainLogger.warnThrowable(iae);
			return cursor;
		}

		try {
			locale = new Locale(language, country);
		} catch (Exception e) {
			FlipLog.mainLogger.warnThrowable(e);
			return cursor;
		}

		// This may block the querying thread for up to ten seconds while the remote config loads.
		// A null result means no section is configured for this combination.
		sectionId = ExternalLibraryRouter.findSectionId(section, locale, whichOne);
		if (sectionId == null) {
			return cursor;
		}

		List<FeedItem> items = SectionCache.readItemsFromDisk2(sectionId);

		// Each cached item is filtered one by one, so the cursor may hold fewer rows than the
		// section has items.
		for (FeedItem item: items) {
			addItemIfValid(item, whichOne, cursor);
		}

		return cursor;
	}

}
