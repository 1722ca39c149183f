/*
 * Hosts a ProfileView as the whole fragment view and, on each resume, tells it where navigation
 * came from.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.board.ProfileView

class ContentGuideFragment : PageFragment() {

    private var board: ProfileView? = null

    override fun onFragmentResume(visible: Boolean) {
        super.onFragmentResume(visible)
        // Reads the "flipboard_nav_from" argument, falling back to "simple_content_guide"; nothing
        // is called while no view exists.
        board?.onNavigated(null, arguments?.getString("flipboard_nav_from") ?: "simple_content_guide")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ProfileView(inflater.context).also { board = it }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped here so the destroyed view is not kept.
        board = null
    }
}
