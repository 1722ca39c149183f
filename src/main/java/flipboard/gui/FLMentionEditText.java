/*
 * Provides a token-based text field in which @mentions become tokens backed by SearchResultItem
 * objects. When the text before the cursor ends in "@word" and the source is "flipboard",
 * MentionWatcher shows a loading row. It then merges a profile search with optional suggester
 * results, keeps one item per user id, stamps the search term on each item and shows the list only
 * if the text has not changed since. A chosen item becomes a token displayed as "@" plus its
 * title. getMentions and getStrippedText find each token as the '⚡' split character followed by
 * its search term and swap in the title.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.tokenautocomplete.TokenCompleteTextView;

import app.android.util.BottomSheetUtil;

import androidx.core.content.ContextCompat;

import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;
import flipboard.service.AppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import comment.MentionSuggester;

import app.ads2.CrashReporter;

import app.res3.ColorRes2;
import app.res3.StyleableIds;

import io.reactivex.rxjava3.observers.DisposableSingleObserver;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

public class FLMentionEditText extends TokenCompleteTextView {
    /**
     * Created only when attributes are supplied; setSearchResults needs it.
     */
    private SearchResultsAdapter adapter;

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    @Override
    protected View getViewForObject(Object object) {
        Context context = getContext();
        FLStaticTextView resultView = new FLStaticTextView(context);
        resultView.setTextColor(ContextCompat.getColor(context, ColorRes2.mentionTokenColor));
        resultView.setText("@" + ((SearchResultItem) object).title);
        return resultView;
    }

    @Override
    protected Object defaultObject(String s) {
        return null;
    }

    /**
     * Title and search term are both the given term, so the token reads "@" plus that term and can
     * be located again by getMentions.
     */
    public void addMention(String userId, String searchTerm) {
        SearchResultItem item = new SearchResultItem();
        item.searchTerm = searchTerm;
        item.title = searchTerm;
        item.userid = userId;
        addObject(item, searchTerm);
    }

    public void addMentionWatcher(Context context, String sourceName, MentionSuggester mentionSuggester) {
        addTextChangedListener(new MentionWatcher(this, sourceName, mentionSuggester, context));
    }

    class MentionWatcher extends SimpleTextWatcher {
        final FLMentionEditText editText;
        final String sourceName;
        final MentionSuggester suggester;
        final Context context;
        /**
         * The text up to the cursor at the latest change; search results for any older text are
         * discarded.
         */
        CharSequence lastText;

        MentionWatcher(FLMentionEditText editText, String sourceName, MentionSuggester suggester, Context context) {
            this.editText = editText;
            this.sourceName = sourceName;
            this.suggester = suggester;
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable other) {
            if (sourceName != null && sourceName.equals("flipboard")) {
                // Only text before the cursor is matched, so a mention is detected while it is
                // being typed in the middle of existing text.
                lastText = editText.getText().subSequence(0, editText.getSelectionEnd());
                Matcher m = mentionPattern.matcher(lastText);
                // Example: "hi @ann" matches and group(1) is "@ann", including the '@'. "hi @ann "
                // does not match, because the term must end the text.
                if (m.matches()) {
                    // The loading row replaces the list only when no popup is open, so results
                    // already shown stay visible while typing continues.
                    if (!editText.isPopupShowing()) {
                        editText.setSearchResults(null);
                    }
                    final String searchTerm = m.group(1);
                    // Search profiles matching the typed mention.
                    Observable<SearchResultItem> profileSearchResult = AppManager.requireInstance().getFlapClient().searchSections(searchTerm, "profile")
                            .flatMap(new SearchResponseMapper(this));

                    // Suggestions from the optional suggester.
                    Observable<SearchResultItem> suggesterResult = suggester == null ? Observable.empty() : suggester.searchMentions(context, searchTerm);

                    // Merge both result streams.
                    profileSearchResult.mergeWith(suggesterResult)
                            .distinct(new UserIdExtractor(this))
                            .doOnNext(new SearchTermSetter(this, searchTerm))
                            .toList()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new MentionSearchObserver(this, lastText));
                }
            }
        }

        class SearchResponseMapper implements Function<SectionSearchResponse, Observable<SearchResultItem>> {
            final MentionWatcher watcher;

            SearchResponseMapper(MentionWatcher watcher) {
                this.watcher = watcher;
            }

            @Override
            public Observable<SearchResultItem> apply(SectionSearchResponse response) {
                // Flattens one search response into its individual result items.
                return Observable.fromIterable(response.searchResultItems);
            }
        }

        class UserIdExtractor implements Function<SearchResultItem, String> {
            final MentionWatcher watcher;

            UserIdExtractor(MentionWatcher watcher) {
                this.watcher = watcher;
            }

            @Override
            public String apply(SearchResultItem item) {
                return item.userid;
            }
        }

        class SearchTermSetter implements Consumer<SearchResultItem> {
            final MentionWatcher watcher;
            final String searchTerm;

            SearchTermSetter(MentionWatcher watcher, String searchTerm) {
                this.watcher = watcher;
                this.searchTerm = searchTerm;
            }

            @Override
            public void accept(SearchResultItem item) {
                // Every kept item gets the current term, so a later token can be found in the text
                // as '⚡' plus that term.
                item.searchTerm = searchTerm;
            }
        }

        class MentionSearchObserver extends DisposableSingleObserver<List<SearchResultItem>> {
            final CharSequence query;
            final MentionWatcher watcher;

            MentionSearchObserver(MentionWatcher watcher, CharSequence query) {
                this.watcher = watcher;
                this.query = query;
            }

            @Override
            public void onError(Throwable t) {
                // On failure the dropdown is closed, including the loading row.
                t.printStackTrace();
                editText.dismissDropDown();
            }

            @Override
            public void onSuccess(List<SearchResultItem> results) {
                // lastText is the watcher's field at delivery time. If typing continued, it no
                // longer equals the query captured at subscribe time, and the results are dropped.
                if (query.equals(lastText)) {
                    editText.setSearchResults(results);
                }
            }
        }
    }

    class MyTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        // Walks back from the cursor to the '@' that starts the mention.
        public int findTokenStart(CharSequence text, int cursor) {
            // Example: "hi @ann" with cursor 7 scans back from index 6 and stops at index 3, the
            // '@'. With no '@' it stops at 0.
            int i = cursor - 1;
            while (i > 0 && text.charAt(i) != '@') {
                i--;
            }
            return i;
        }

        public int findTokenEnd(CharSequence text, int cursor) {
            // A token always ends at the cursor.
            int i = cursor;
            return i;
        }

        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }

    /**
     * Group 1 is '@' followed by one or more ASCII letters or digits at the very end of the input.
     */
    static Pattern mentionPattern = Pattern.compile(".*(@[a-zA-Z0-9]+)$");

    private void initView(Context context, AttributeSet attrs) {
        BottomSheetUtil.setupPaint(context, getPaint());
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.FLMentionEditText);

            String typefaceName = a.getString(StyleableIds.FLMentionEditText_typeface);
            if (typefaceName == null) {
                // If there is none set check for a default textStyle.
                String androidTextStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // Android textStyle flags 0x1 (bold) and 0x3 (bold with italic) both map to the
                // bold typeface; anything else maps to normal.
                if (androidTextStyle != null && (androidTextStyle.equals("0x1") || androidTextStyle.equals("0x3"))) {
                    typefaceName = "bold";
                } else {
                    typefaceName = "normal";
                }
            }
            // Skipped in the layout editor, where the app instance is not available.
            if (!isInEditMode()) {
                setTypeface(AppManager.requireInstance().getTypefaceByName(typefaceName));
            }

            String androidInputTypeString = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            // Integer.decode accepts the hex string form of the attribute, such as "0x...". The
            // result is always combined with TYPE_CLASS_TEXT.
            int androidInputType = androidInputTypeString == null ? InputType.TYPE_NULL : Integer.decode(androidInputTypeString);
            setInputType(InputType.TYPE_CLASS_TEXT | androidInputType);
            a.recycle();
            adapter = new SearchResultsAdapter(getContext());
            setAdapter(adapter);
        }
        // Best guess is turned off, so typed text is not turned into a token automatically.
        performBestGuess(false);
        // This is the same '⚡' character that getMentions and getStrippedText search for.
        setSplitChar('⚡');
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);

        setTokenizer(new MyTokenizer());

        setLongClickable(true);
    }

    /**
     * Ignores IndexOutOfBoundsException thrown while invalidating.
     */
    @Override
    public void invalidate() {
        //noinspection CatchMayIgnoreException
        try {
            super.invalidate();
        } catch (IndexOutOfBoundsException e) {
        }
    }

    public void setSearchResults(List<SearchResultItem> result) {
        adapter.clear();
        // null means "loading": the list becomes a single loading placeholder. Either way the
        // dropdown is shown.
        if (result == null) {
            SearchResultItem loadingItem = new SearchResultItem();
            loadingItem.feedType = SearchResultItem.FEED_TYPE_LOADING;
            adapter.addItem(loadingItem);
        } else {
            adapter.addAll(result);
        }
        showDropDown();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Focus is cleared before the input method handles Back; super still receives the key.
            this.clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public List<MentionLink> getMentions() {
        final String fullText = getText().toString().trim();
        List<SearchResultItem> mentions = getObjects();
        List<MentionLink> mentionLinks = new ArrayList<>(mentions.size());

        String text = fullText;
        for (SearchResultItem mention : mentions) {
            String searchedText = "⚡" + mention.searchTerm;
            int position = text.indexOf(searchedText);
            // Quoting makes the term and title literal, so regex characters in them are not
            // interpreted.
            text = text.replaceFirst(Pattern.quote(searchedText), Matcher.quoteReplacement(mention.title));
            int[] location = new int[2];
            location[0] = position;
            location[1] = mention.title.length();
            if (location[0] < 0 || location[1] > text.length()) {
                CrashReporter.recordException(new RuntimeException("Invalid text location for mention"),
                        "Full text was '" + text + "'\nsearchResult title was '" + mention.title + "'");
            } else {
                mentionLinks.add(new MentionLink(mention.userid, location));
            }
        }
        return mentionLinks;
    }

    /**
     * Unlike getMentions, it does not trim and replaces every occurrence of each token text.
     */
    public String getStrippedText() {
        String text = getText().toString();
        for (SearchResultItem mention : (List<SearchResultItem>) getObjects()) {
            text = text.replace("⚡" + mention.searchTerm, mention.title);
        }
        return text;
    }

}
