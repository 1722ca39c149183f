/*
 * Base class for a card view that shows one item of type E. Every constructor chains to the
 * three-argument one, which inflates the card layout and binds its title, subtitle, media, button
 * and thumbnail views. The card registers itself as the click listener for the media view and the
 * action button, so subclasses implement onClick as well as updateContent, which setItem calls
 * after storing the item.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.res3.IdRes;
import res.LayoutRes;

public abstract class ContentCardView<E> extends FrameLayout implements View.OnClickListener {

    /**
     * Set only through setItem; it is null until the first call.
     */
    protected E item;

    protected FLTextView titleView;
    protected FLTextView subtitleView;
    protected FLMediaView mediaView;
    protected FLButton actionButton;
    protected ImageView thumbnailView;

    public ContentCardView(Context context) {
        this(context, null);
    }

    public ContentCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), LayoutRes.content_card_view, this);
        titleView = (FLTextView) findViewById(IdRes.content_card_title);
        subtitleView = (FLTextView) findViewById(IdRes.content_card_subtitle);
        mediaView = (FLMediaView) findViewById(IdRes.content_card_media);
        actionButton = (FLButton) findViewById(IdRes.content_card_button);
        thumbnailView = (ImageView) findViewById(IdRes.content_card_thumbnail);

        // Only the media view and the button are wired to onClick; the title, subtitle and
        // thumbnail do not react to clicks.
        mediaView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    protected abstract void updateContent();

    public void setItem(E item) {
        this.item = item;
        updateContent();
    }
}
