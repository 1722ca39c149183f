/*
 * Builds a service list fragment from four intent string extras and adds it to the container only
 * on first creation. After recreation the fragment manager restores the existing fragment, and the
 * newly built one goes unused.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import accounts.ServiceListFragment;
import res.R;

public class ServiceListActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);
        View fragmentContainer = findViewById(R.id.fragment_container);
        Intent intent = getIntent();
        Fragment fragment = ServiceListFragment.newInstance(
                intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), fragment, "SERVICE_LIST").commit();
        }
    }

    @Override
    public String getUsageTag() {
        return "service_list";
    }

}
