/*
 * Shows a reader document in a bottom sheet that stays fully expanded. newInstance packs the
 * document, HTML and item and section ids into arguments, and onCreate reads them back and looks
 * up the section and item. onCreateDialog inflates the sheet, wires the toolbar menu and loads the
 * HTML into a web view whose ReaderWebViewClient receives the document. Each lifecycle callback
 * also emits an event on a BehaviorSubject exposed through lifecycle(). onCreate must run before
 * onCreateDialog, which must run before onStart, because each reads state the previous one sets.
 */
package flipboard.gui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.model.ReaderDocument
import flipboard.service.FlipboardManager
import flipboard.service.Section
import lifecycle.LifecycleEvent as FragmentEvent
import app.ads2.SocialHelper
import io.reactivex.rxjava3.core.Observable
import resources.R
import io.reactivex.rxjava3.subjects.BehaviorSubject as LifecycleRelay
import app.android.util.isInDarkTheme
import hk.LifecycleSource as LifecycleProvider

class ReaderBottomSheetFragment : BottomSheetDialogFragment(), LifecycleProvider {

    /**
     * A BehaviorSubject replays the latest event to each new subscriber; lifecycle() hides it so
     * callers cannot push events.
     */
    private val lifecycleSubject = LifecycleRelay.create<FragmentEvent>()

    /**
     * Set in onCreateDialog and read in onStart.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private var readerDocument: ReaderDocument? = null
    private var launchedFromInsideFlipboard: Boolean = false
    private var partnerId: String? = null
    /**
     * Only assigned when arguments exist, so the fragment needs arguments before its dialog is
     * built.
     */
    private lateinit var item: FeedItem
    private var section: Section? = null

    override fun lifecycle(): Observable<FragmentEvent> {
        return lifecycleSubject.hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
        arguments?.let {
            launchedFromInsideFlipboard = it.getBoolean(
                "argument_launched_from_inside_flipboard",
                launchedFromInsideFlipboard
            )
            partnerId = it.getString("argument_partner_id", partnerId)
            readerDocument = it.getParcelable("reader_document")
            val currentUser = FlipboardManager.instance.currentUser
            section = currentUser.getOrCreateSectionByRemoteId(
                it.getString(
                    "argument_section_id",
                    ""
                )
            )
            // A null section, or findItem returning null, yields an empty FeedItem, so the toolbar
            // always has an item.
            item = section?.findItem(
                it.getString(
                    "argument_item_id"
                )
            ) ?: FeedItem()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment creates a BottomSheetDialog; its
        // behavior is kept for onStart.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val view: View = View.inflate(context, R.layout.reader_bottom_sheet, null)
        dialog.setContentView(view)

        bottomSheetBehavior = dialog.behavior
        // Toolbar and web view setup depend on the values parsed in onCreate.
        setupToolbar(view)
        setupWebView(view)

        // Back key closes the hosting activity rather than only the sheet
        dialog.setOnKeyListener { dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                activity?.finish()
                return@setOnKeyListener true
            }
            false
        }

        return dialog
    }

    override fun onDestroy() {
        // Teardown events go out before the super call, while setup events go out after it.
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
        // Each start opens the sheet fully before the callback below keeps it there.
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }

            // Keeps the sheet fully expanded whenever the user tries to drag it down
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })

    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
    }


    private fun setupToolbar(view: View) {
        view.findViewById<FLToolbar>(R.id.toolbar).apply {
            setNavigationOptions(true, !launchedFromInsideFlipboard, partnerId)
            // Section-dependent menu items are built only when a section exists.
            section?.let { updateMenu(it, item, true, false, item, "detail", false) }
            // The lambda parameter shadows the item field only here; inside the click listener
            // below, item again means the FeedItem. The close action is forced enabled and always
            // shown.
            menu.findItem(R.id.action_close_view).let { item: MenuItem ->
                item.isEnabled = true
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                item.setIcon(R.drawable.ic_close)
            }
            tintMenuIcons()

            // Each handled action dismisses the sheet first. The author and item menus cast the
            // host activity to FlipboardActivity, so this fragment must be hosted by one or the
            // cast throws.
            addMenuItemClickListener { menuItem: MenuItem? ->
                when (menuItem?.itemId) {
                    R.id.action_close_view -> {
                        dialog?.dismiss()
                        return@addMenuItemClickListener true
                    }

                    R.id.action_author_menu -> {
                        dialog?.dismiss()
                        // Uses the topic link when there is no author link; the title passed on
                        // may be null.
                        val authorSectionLink = item.authorSectionLink ?: item.topicSectionLink
                        SocialHelper.showAuthorMenu(
                            activity as FlipboardActivity,
                            null,
                            section,
                            item,
                            "detail",
                            authorSectionLink?.title
                        )
                        return@addMenuItemClickListener true
                    }
                    R.id.action_item_menu -> {
                        dialog?.dismiss()
                        SocialHelper.showItemMenu(
                            activity as FlipboardActivity,
                            item,
                            section,
                            "detail"
                        )
                        return@addMenuItemClickListener true
                    }
                    else -> return@addMenuItemClickListener false
                }
            }

        }
    }

    private fun setupWebView(view: View) {
        // Created first so the same client can receive the document before any HTML loads.
        val handler = ReaderWebViewClient(view.context)
        view.findViewById<WebView>(R.id.reader_view_preview).apply {
            // Where supported, forced dark follows the app theme.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                var fcd_setting: Int = WebSettingsCompat.FORCE_DARK_OFF
                if (context.isInDarkTheme()) fcd_setting = WebSettingsCompat.FORCE_DARK_ON
                WebSettingsCompat.setForceDark(settings, fcd_setting)
            }
            webChromeClient = FLWebChromeClient()
            // JavaScript is needed because the client calls loadDocument in the page once it
            // finishes loading.
            settings.javaScriptEnabled = true
            webViewClient = handler
            // The client reads readerDocument in onPageFinished, so it must be set here before the
            // page finishes loading.
            readerDocument?.let { handler.readerDocument = it }
            arguments?.let {
                // The HTML comes from the argument string, not a URL; without it nothing is
                // loaded.
                it.getString("reader_html")?.let {
                    loadDataWithBaseURL(
                        "",
                        it,
                        "text/html",
                        "UTF-8",
                        ""
                    )
                }
            }
        }
    }


    companion object {

        @JvmStatic
        fun newInstance(
            readerDocument: ReaderDocument,
            readerHtmlFile: String,
            itemId: String,
            sectionId: String,
            launchedFromInsideFlipboard: Boolean,
            partnerId: String?
        ): ReaderBottomSheetFragment {
            // The keys written here must match those read in onCreate and setupWebView, since all
            // of the fragment's state comes from these arguments.
            val fragment = ReaderBottomSheetFragment()
            val arguments = Bundle()
            arguments.putParcelable("reader_document", readerDocument)
            arguments.putString("reader_html", readerHtmlFile)
            arguments.putBoolean("argument_launched_from_inside_flipboard", launchedFromInsideFlipboard)
            arguments.putString("argument_partner_id", partnerId)
            arguments.putString("argument_item_id", itemId)
            arguments.putString("argument_section_id", sectionId)
            fragment.arguments = arguments
            return fragment
        }
    }

}
