/*
 * Bridges an RxJava stream of feed items to FeedUpdater: the constructor captures the refresh
 * settings once, and accept casts each emitted item to FeedItem and passes it, with those same
 * settings, to FeedUpdater.processRefreshItemStatic.
 */
package flipboard.service;

import flipboard.model.FeedItem;

import io.reactivex.rxjava3.functions.Consumer;

public final class FeedItemConsumer implements Consumer {

    public final long timestamp;

    public final User2 listener;

    public final Section section;

    public final boolean includeAds;

    public final int limit;

    public final FetchResult updateHandler;

    public FeedItemConsumer(long timestamp, User2 user, Section section, boolean includeAds, int limit, FetchResult fetchResult) {

        this.timestamp = timestamp;
        listener = user;
        this.section = section;
        this.includeAds = includeAds;
        this.limit = limit;
        updateHandler = fetchResult;
    }

    @Override
    public final void accept(Object item) {
        // An item that is not a FeedItem fails the cast here with a ClassCastException before any
        // processing happens.
        FeedUpdater.processRefreshItemStatic(this.timestamp, this.listener, this.section, this.includeAds, this.limit, this.updateHandler, (FeedItem) item);
    }
}
