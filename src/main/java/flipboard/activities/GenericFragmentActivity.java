/*
 * Shows one of several fragments inside a single activity, chosen by an integer type carried in
 * the launching intent. The static factories put the title, type, navigation source and toolbar
 * style into that intent, and onCreate reads them back under the same keys. onCreate then builds
 * the fragment, picks a layout from the type and the style, sets up a toolbar unless the type is
 * full screen, and commits the fragment into the container. The stored type also decides the tag
 * that getUsageTag returns and whether finish plays a custom close animation.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import accounts.AccountsFragment;
import discover.DiscoverFragment;
import requestlog.RequestLogFragment;
import res.R;
import app.android.util.CommonUtils;

import flipboard.gui.CodeEntryFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.FindFriendsFragment;
import flipboard.gui.section.FindFriendsFragment2;
import flipboard.gui.section.MelsaRixFragment;
import flipboard.gui.section.PlaceholderFragment;

import java.util.List;

public class GenericFragmentActivity extends FlipboardActivity {
    // Fragment types shown without a toolbar
    private static final List<Integer> FULL_SCREEN_TYPES = CommonUtils.listOf(new Integer[]{16, 26});

    /**
     * Read in onCreate with a default of 0. No switch handles 0, so a missing type creates no
     * fragment and gives the fallback usage tag.
     */
    private int fragmentType;
    private Fragment fragment;

    /**
     * The extra keys must match the ones onCreate reads. A toolbarStyle of 0 selects the
     * full-height toolbar layout, and any other value selects the toc-style layout.
     */
    public static Intent createIntentWithToolbarStyle(Context context, String fragmentTitle, int fragmentType,
                                                      String nav, int toolbarStyle) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", fragmentTitle);
        intent.putExtra("generic_fragment_type", fragmentType);
        intent.putExtra("extra_nav_from", nav);
        intent.putExtra("extra_toolbar_style", toolbarStyle);
        return intent;
    }

    /**
     * Passes toolbar style 0, which gives the full-height layout with a toolbar.
     */
    public static Intent createIntent(Context context, String fragmentTitle, int fragmentType, String nav) {
        return createIntentWithToolbarStyle(context, fragmentTitle, fragmentType, nav, 0);
    }

    @Override
    public String getUsageTag() {
        // Fallback for any type without a case below, including the default 0 and type 4's
        // siblings that are not listed.
        String usageTag = "unnamed_generic";
        switch (fragmentType) {
            case 2:
                usageTag = "accounts";
                break;
            case 5:
                usageTag = "suggested_users";
                break;
            case 4:
                usageTag = "user_list";
                break;
            case 3:
                usageTag = "request_log";
                break;
            case 10:
                usageTag = "magazine_grid";
                break;
            case 12:
                usageTag = "magazine_empty";
                break;
            case 18:
                usageTag = "pin_validator";
                break;
            case 15:
                usageTag = "licenses";
                break;
            case 16:
                usageTag = "magazine_contributors";
                break;
            case 26:
                usageTag = "discover_generic";
                break;
            case 27:
                usageTag = "generic_webview";
                break;
        }
        return usageTag;
    }

    @Override
    public void finish() {
        super.finish();
        // Only type 26 overrides the exit animation. The call comes right after super.finish so
        // that it applies to this closing transition.
        if (fragmentType == 26) {
            overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // With no extras there is no fragment type, so the activity finishes and returns before
        // super.onCreate runs.
        if (extras == null) {
            finish();
            return;
        }
        super.onCreate(savedInstanceState);

        fragmentType = extras.getInt("generic_fragment_type", 0);
        // Passed only to the fragments that take a navigation source: types 5, 10 and 27.
        String usageTag = extras.getString("extra_nav_from");
        switch (fragmentType) {
            case 2:
                fragment = AccountsFragment.newInstance(false);
                break;
            case 3:
                fragment = new RequestLogFragment();
                break;
            case 4:
                fragment = new FindFriendsFragment2();
                // Type 4 gets the whole extras bundle as its arguments, not single values picked
                // out of it.
                fragment.setArguments(extras);
                break;
            case 5:
                fragment = FindFriendsFragment.createInstance(extras.getString("extra_user_id"), usageTag);
                // Types 5 and 26 clear the inherited interactive flag.
                interactive = false;
                break;
            case 10:
                fragment = MelsaRixFragment.newInstance(extras.getString("extra_section_id"), usageTag);
                break;
            case 16:
                fragment = ContributorListFragment.newInstance(extras.getString("extra_section_id"));
                break;
            case 18:
                fragment = CodeEntryFragment.newInstance();
                break;
            case 12:
                fragment = new PlaceholderFragment();
                break;
            case 15:
                fragment = LicensesFragment.create();
                break;
            case 26:
                fragment = new DiscoverFragment();
                interactive = false;
                break;
            case 27:
                fragment = FLWebViewFragment.newInstance(extras.getString("extra_url"), usageTag);
                break;
        }

        String fragmentTitle = extras.getString("fragment_title");
        FLToolbar toolbar = null;

        // Full-screen types get the container layout with no toolbar setup. Every other type picks
        // one of two toolbar layouts by the style extra and then wires up that toolbar.
        if (FULL_SCREEN_TYPES.contains(fragmentType)) {
            setContentView(R.layout.item_container_fragment);
        } else {
            if (extras.getInt("extra_toolbar_style", 0) == 0) {
                setContentView(R.layout.item_container_fragment_full_height);
            } else {
                setContentView(R.layout.item_container_fragment_toc_style);
            }
            toolbar = findViewById(R.id.toolbar);
            setupToolbar(toolbar);
            // Type 12 also turns on the toolbar divider.
            if (fragmentType == 12) {
                toolbar.setDividerEnabled(true);
            }
        }
        // The title needs both a title extra and a toolbar, so full-screen types never show one.
        if (fragmentTitle != null && toolbar != null) {
            toolbar.setTitle(fragmentTitle);
        }

        // An unhandled type leaves fragment null, and the container stays empty. replace removes
        // any fragment already in the container.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "generic_fragment_type").commit();
            // Marked visible once committed. onDestroy sets the hint back to false.
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }
}
