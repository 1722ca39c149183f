/*
 * Redirects at once and then finishes, so this activity never stays on the back stack. A page_type
 * of 1 opens the connected-accounts fragment screen, and anything else opens the profile.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import res.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0, so the profile path is the default.
        val intent = if (getIntent().getIntExtra("page_type", 0) == 1) {
            GenericFragmentActivity.createIntent(
                    this,
                    getResources().getString(R.string.connected_accounts),
                    2,
                    "briefing"
            )
        } else {
            Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    companion object
}
