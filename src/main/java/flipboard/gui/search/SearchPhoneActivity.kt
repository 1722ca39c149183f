/*
 * Full-screen search screen that hosts a SearchView2, seeded with an optional starting term.
 * launch writes the term under "search_term" and onCreate reads the same key, so the two must stay
 * in step.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import app.search.items.SearchView2

class SearchPhoneActivity : FlipboardActivity() {

    companion object {
        @JvmStatic
        fun launch(context: Context, term: String?) {
            val starter = Intent(context, SearchPhoneActivity::class.java)
            starter.putExtra("search_term", term)
            context.startActivity(starter)
            // overridePendingTransition exists only on Activity, so other contexts keep the
            // default transition.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interactive = false
        // This is null when the activity was started without the extra, or with a null term.
        val startingSearch = intent.getStringExtra("search_term")
        val searchView2 = SearchView2(this, startingSearch, false, null)
        setContentView(searchView2.contentView)
    }

    override fun getNavFrom(): String {
        return "search"
    }
}
