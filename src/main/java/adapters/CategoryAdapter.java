/*
 * Builds the two pages of the first-launch picker in code. Page 0 is an intro with a continue
 * action and a sign-in link. Page 1 is a scrollable grid of the configured categories above a row
 * holding "see more" and continue. Clicks on sign-in, tiles, "see more" and continue go to the
 * listeners passed in, so the hosting screen owns the selection logic. The caller drives the
 * continue button through setContinueEnabled; the adapter remembers that state for a categories
 * page built later and forgets the button when that page is destroyed.
 */
package adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import flipboard.flip.FlipView;
import flipboard.gui.PartialUnderlineIntroView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.FlipboardManager;

import res.R;

/**
 * The pages of the first-launch picker: a cover, then the grid of categories to choose from.
 */
public class CategoryAdapter extends PagerAdapter {
    private final Context context;
    private final ConfigFirstLaunch firstLaunch;
    private final View.OnClickListener onSignInClickListener;
    private final View.OnClickListener onContinueClickListener;
    private final View.OnClickListener onTileClickListener;
    private final View.OnClickListener onOtherClickListener;

    /**
     * The last value passed to setContinueEnabled, applied to each categories page when it is
     * built.
     */
    private boolean continueEnabled;
    /**
     * The continue button of the attached categories page, or null while that page is not built.
     */
    private Button continueButton;

    public CategoryAdapter(Context context, ConfigFirstLaunch firstLaunch, View.OnClickListener onSignInClickListener,
                           View.OnClickListener onContinueClickListener, View.OnClickListener onTileClickListener,
                           View.OnClickListener onOtherClickListener) {
        this.context = context;
        this.firstLaunch = firstLaunch;
        this.onSignInClickListener = onSignInClickListener;
        this.onContinueClickListener = onContinueClickListener;
        this.onTileClickListener = onTileClickListener;
        this.onOtherClickListener = onOtherClickListener;
    }

    public void setContinueEnabled(boolean enabled) {
        continueEnabled = enabled;
        // Before page 1 exists, only the flag is stored, and createCategoriesPage reads it later.
        if (continueButton != null) {
            continueButton.setEnabled(enabled);
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The page view itself is returned as the key object, which is why isViewFromObject
        // compares by identity.
        View page = position == 0 ? createCoverPage(container) : createCategoriesPage();
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Destroying page 1 drops its button, so setContinueEnabled stops touching a view that is
        // off screen.
        if (position != 0) {
            continueButton = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    private View createCoverPage(final ViewGroup container) {
        FrameLayout page = new FrameLayout(context);
        PartialUnderlineIntroView introView = new PartialUnderlineIntroView(context, null);
        introView.getContinueButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro's continue flips to the categories page only inside a FlipView; in any
                // other container the tap does nothing.
                if (container instanceof FlipView) {
                    ((FlipView) container).flipTo(1, true);
                }
            }
        });
        page.addView(introView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView signInView = new TextView(context);
        signInView.setText(R.string.sign_in);
        signInView.setOnClickListener(onSignInClickListener);
        page.addView(signInView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        return page;
    }

    private View createCategoriesPage() {
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);

        SelectCategoriesGrid grid = new SelectCategoriesGrid(context, null);
        if (firstLaunch.SectionsToChooseFrom != null) {
            for (FirstRunSection section : firstLaunch.SectionsToChooseFrom) {
                // A tile starts selected when FlipboardManager's first-run sections already
                // contain that section, so earlier choices survive a rebuild of the page.
                boolean selected = FlipboardManager.requireInstance().getFirstRunSections().contains(section);
                grid.addSection(section, selected, onTileClickListener);
            }
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(grid);
        // Zero height with weight 1 lets the grid take whatever height the buttons row leaves.
        page.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER_VERTICAL);

        TextView otherView = new TextView(context);
        otherView.setText(R.string.see_more);
        otherView.setOnClickListener(onOtherClickListener);
        // The weighted "see more" text fills the row's free width, which pushes continue to the
        // end.
        buttons.addView(otherView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        continueButton = new Button(context);
        continueButton.setText(R.string.continue_button);
        continueButton.setEnabled(continueEnabled);
        continueButton.setOnClickListener(onContinueClickListener);
        buttons.addView(continueButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        page.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return page;
    }
}
