/*
 * Hosts the content guide fragment under a white toolbar with a divider and passes the intent
 * extras to it as arguments. The fragment is added only on first creation; after recreation the
 * fragment manager restores the earlier one, and the newly built instance goes unused.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import res.R;

import flipboard.gui.actionbar.FLToolbar;

public class ProfileActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBottomSheetEnabled(true);
        setContentView(R.layout.item_container_fragment_full_height);
        FLToolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        toolbar.setTitle(R.string.content_guide_title);
        toolbar.setBackgroundColor(0xffffffff);
        toolbar.setDividerEnabled(true);

        View fragmentContainer = findViewById(R.id.fragment_container);

        Fragment fragment = new ContentGuideFragment();
        Bundle extras = getIntent().getExtras();
        fragment.setArguments(extras);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "PROFILE").commit();
        }

    }

    @Override
    public String getUsageTag() {
        return "profile";
    }
}
