/*
 * Fragment that republishes each lifecycle callback as a LifecycleEvent on a subject that callers
 * observe through lifecycle(). Events for attach, create, create-view and start go out after the
 * super call; those for stop, destroy-view, destroy and detach go out before it, so observers
 * still see the fragment intact during teardown. When the fragment declares an options menu,
 * onViewCreated routes toolbar menu clicks to onOptionsItemSelected. startActivity marks each
 * outgoing intent with a launch extra.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.gui.actionbar.FLToolbar
import hk.LifecycleSource
import lifecycle.LifecycleEvent
import app.res3.IdRes
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable

/**
 * Fragment that publishes its lifecycle events and forwards toolbar menu clicks to
 * [onOptionsItemSelected].
 */
open class LifecycleFragment : Fragment(), LifecycleSource {
    /**
     * A BehaviorSubject replays its latest event to each new subscriber, so a late observer still
     * learns the current lifecycle state.
     */
    private val lifecycleSubject: BehaviorSubject<LifecycleEvent> = BehaviorSubject.create()
    /**
     * Becomes true in onDetach and false again in onAttach.
     */
    private var detached = false

    /**
     * Null when the fragment is not attached; a host that is not a FlipboardActivity makes the
     * cast throw.
     */
    val hostActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    inline val hostActivityOrNull : FlipboardActivity?
        get() = hostActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(LifecycleEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(LifecycleEvent.CREATE)
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(LifecycleEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(LifecycleEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(LifecycleEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(LifecycleEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(LifecycleEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(LifecycleEvent.CREATE_VIEW)

        if (hasOptionsMenu()) {
            // Uses a toolbar inside this fragment's own view first, then falls back to the host
            // activity's toolbar.
            val toolbar: FLToolbar? = view.findViewById(IdRes.toolbar) ?: hostActivity?.toolbar
            // The listener stays on the toolbar, which can outlive this view, so a listener from
            // an earlier view returns false instead of dispatching.
            toolbar?.addMenuItemClickListener { item ->
                if (this@LifecycleFragment.view === view) onOptionsItemSelected(item) else false
            }
        }
    }

    override fun lifecycle(): Observable<LifecycleEvent> {
        // hide() hands out a plain Observable, so callers can't cast it back to the subject and
        // push events.
        return lifecycleSubject.hide()
    }

    override fun startActivity(intent: Intent) {
        // Adds the marker only when it is missing, so an existing value of the extra is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
