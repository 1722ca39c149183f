/*
 * Adapts an RxJava Consumer so that a BoardsResponse emitted by a stream is handed to
 * BoardsHandler.handleBoardsResponse together with a fixed set of captured context. The
 * constructor only stores its twelve arguments. Each accept call forwards all of them plus the
 * cast response, so every emission sees the same objects.
 */
package flipboard.gui.section;

import flipboard.activities.FlipboardActivity;
import flipboard.model.BoardsResponse;
import flipboard.model.FeedItem;
import flipboard.service.Section;

import kotlin.jvm.internal.Ref;

import java.util.List;
import java.util.Set;

import app.ads2.ActionSheet;

public final class BoardsResponseHandler implements io.reactivex.rxjava3.functions.Consumer {

    public final ActionSheet actionSheet;
    /**
     * The Ref holders are mutable boxes shared with whoever built this consumer, so values that
     * handleBoardsResponse writes into them stay visible to that code after accept returns.
     */
    public final Ref.ObjectRef resultRef;
    public final Section section;
    public final Ref.IntRef countRef;
    public final List items;
    public final FlipboardActivity activity;
    public final FeedItem feedItem;
    public final Set firstSet;
    public final Set secondSet;
    public final Set thirdSet;
    public final Ref.BooleanRef firstRef;
    public final Ref.BooleanRef secondRef;

    public BoardsResponseHandler(ActionSheet actionSheet, Ref.ObjectRef resultRef, Section section, Ref.IntRef countRef, List items, FlipboardActivity activity, FeedItem feedItem, Set firstSet, Set secondSet, Set thirdSet, Ref.BooleanRef firstRef, Ref.BooleanRef secondRef) {
        this.actionSheet = actionSheet;
        this.resultRef = resultRef;
        this.section = section;
        this.countRef = countRef;
        this.items = items;
        this.activity = activity;
        this.feedItem = feedItem;
        this.firstSet = firstSet;
        this.secondSet = secondSet;
        this.thirdSet = thirdSet;
        this.firstRef = firstRef;
        this.secondRef = secondRef;
    }

    @Override
    public final void accept(Object boardsResponse) {
        BoardsHandler.handleBoardsResponse(this.actionSheet, this.resultRef, this.section, this.countRef, this.items, this.activity, this.feedItem, this.firstSet, this.secondSet, this.thirdSet, this.firstRef, this.secondRef, (BoardsResponse) boardsResponse);
    }
}
