/*
 * Presents a form that files an issue with a remote tracker: the user picks a reporter from a
 * debounced user search, picks an area and an issue type from fixed dropdowns, and types a summary
 * and a description. The companion start method packs the section id, page items as JSON, a source
 * URL, an AML URL and a screenshot URI into the intent, and the activity reads these back while it
 * runs. Pressing send runs validateForm, then buildIssue turns the form state into an Issue, and
 * submitIssue creates it and uploads a diagnostic report under the key it returns. The reporter,
 * project, issueType and screenshotUri fields hold the form state these steps share.
 */
package flipboard.jira

import android.content.Context
import com.jakewharton.rxbinding4.widget.textChanges
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toFile
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import app.ads2.DebugLogger
import app.ads2.ImageManager
import app.ads2.bindToActivity
import app.ads2.bindToView
import app.ads2.setTitleFromRes
import app.ads2.setUpperTitle
import diagnostics.HashUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.bindView
import flipboard.gui.stringLazy
import flipboard.io.FavoritesManager
import flipboard.io.RequestLogger
import flipboard.jira.model.Field
import flipboard.jira.model.Issue
import flipboard.jira.model.IssueFields
import flipboard.jira.model.User
import flipboard.model.FeedItem
import flipboard.model.RequestLogEntry
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.GlobalPrefs.globalSharedPrefs
import flipboard.service.GlobalPrefs.globalUserSharedPrefs
import java.util.concurrent.TimeUnit
import json.JsonUtil.fromJson
import json.toJson
import rx.NoOpCompletableObserver
import rx.NoOpObserver
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.res3.ColorIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import app.android.util.BottomSheetUtil
import app.android.util.CommonUtils
import app.android.util.getDrawableOrThrow
import androidx.core.os.ConfigurationCompat
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo
import app.android.util.toJsonBody

class ReportIssueActivity : FlipboardActivity() {

    private val reporterTextInputLayout: TextInputLayout by bindView(IdRes.report_issue_reporter_input_layout)
    private val reporterAutoCompleteTextView: AutoCompleteTextView by bindView(IdRes.report_issue_reporter_text)
    private val reporterChipGroup: ViewGroup by bindView(IdRes.report_issue_reporter_chip_group)

    private val areaTextInputLayout: TextInputLayout by bindView(IdRes.report_issue_area_input_layout)
    private val areaAutoCompleteTextView: AutoCompleteTextView by bindView(IdRes.report_issue_area_text)

    private val issueTypeAutoCompleteTextView: AutoCompleteTextView by bindView(IdRes.report_issue_type_text)

    private val summaryTextInputLayout: TextInputLayout by bindView(IdRes.report_issue_summary_input_layout)
    private val summaryTextView: TextView by bindView(IdRes.report_issue_summary_text)

    private val descriptionTextInputLayout: TextInputLayout by bindView(IdRes.report_issue_description_input_layout)
    private val descriptionTextView: TextView by bindView(IdRes.report_issue_description_text)

    private val screenshotImageView: ImageView by bindView(IdRes.report_issue_screenshot)

    private val backButton: View by bindView(IdRes.report_issue_back_button)
    private val sendButton: View by bindView(IdRes.report_issue_send_button)

    private val requiredErrorMessage: String by stringLazy(StringRes.report_issue_required_error)

    /**
     * Looked up from the section id extra in onCreate and may stay null; when null, the section
     * lines in the description and the section part of the report are left out.
     */
    private var currentSection: Section? = null

    /**
     * Set only by selectReporter and cleared by the chip's close icon; validateForm requires it
     * and buildIssue sends its accountId.
     */
    private var reporter: User? = null
    /**
     * Null until an area is picked; it decides which issue types setupIssueTypes offers and
     * supplies the project, component and label fields.
     */
    private var project: Project? = null
    /**
     * Starts as BUG and falls back to BUG whenever the chosen project does not offer the current
     * type.
     */
    private var issueType: IssueType = IssueType.BUG
    /**
     * Copied from the intent; when present it is turned into a file and attached to the report.
     */
    private var screenshotUri: Uri? = null

    /** Workflow:
     * 1. Grab reporter
     *   select reporter from search; must be non-empty
     * 2. Select area
     * 3. Summary
     * 4. Description
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        interactive = false
        // The id comes from the extra written by start; the section found feeds partner and feed
        // ids into the description and section state into the report.
        currentSection = FlipboardManager.instance.currentUser.findSection(intent.getStringExtra(EXTRA_CURRENT_SECTION_ID))
        setContentView(StringIds.report_issue_activity)

        backButton.setOnClickListener { onBackPressed() }

        // Each edit waits for 500 ms without typing before searching, and switchMap drops a
        // pending older search when newer text arrives, so a slow reply cannot overwrite
        // suggestions for newer text. Blank text and search errors both give an empty list.
        reporterAutoCompleteTextView.textChanges()
                .debounce(500L, TimeUnit.MILLISECONDS)
                .switchMap { formQuery ->
                    if (formQuery.isBlank()) {
                        io.reactivex.rxjava3.core.Observable.just(emptyList<User>())
                    } else {
                        FlipboardManager.instance.pushClient.apiClient()
                                .searchUsers(formQuery.toString())
                                .onErrorReturn { emptyList<User>() }
                    }
                }
                .observeOnMainThread()
                .doOnNext { users ->
                    reporterAutoCompleteTextView.apply {
                        // With no matches the adapter is removed so stale suggestions cannot show,
                        // and the dropdown icon is hidden.
                        if (users.isEmpty()) {
                            setAdapter(null)
                            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_NONE
                        } else {
                            val userTitles = users.map { it.displayName }
                            val adapter = ArrayAdapter(this@ReportIssueActivity, StringIds.report_issue_dropdown_item, userTitles)
                            setAdapter(adapter)
                            // The listener captures this same users list, so a clicked position
                            // indexes the list the adapter was built from.
                            setOnItemClickListener { _, _, position, _ ->
                                selectReporter(users[position])
                            }
                            showDropDown()
                            reporterTextInputLayout.endIconMode = TextInputLayout.END_ICON_DROPDOWN_MENU
                        }
                    }
                }
                .bindToActivity(this)
                .subscribe(NoOpObserver())

        // Restores the reporter saved by an earlier manual pick; passing true stops selectReporter
        // from writing the value back to preferences.
        fromJson(globalSharedPrefs.getString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, null), User::class.java)?.let {
            selectReporter(it, true)
        }

        areaAutoCompleteTextView.apply {
            // Clicked positions index straight into Project.values(), so the item list must keep
            // the enum's order.
            val items = Project.values().map { it.displayName }
            setAdapter(ArrayAdapter(this@ReportIssueActivity, StringIds.report_issue_dropdown_item, items))
            setOnItemClickListener { _, _, position, _ ->
                areaTextInputLayout.error = null
                // Setting the area re-runs setupIssueTypes because the allowed types depend on the
                // project.
                project = Project.values()[position]
                setupIssueTypes()
            }
            // Input type 0 blocks typing, so the field works only as a pick list; the focus
            // listener hides any open keyboard.
            setInputType(0)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    BottomSheetUtil.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        issueTypeAutoCompleteTextView.apply {
            setInputType(0)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    BottomSheetUtil.hideKeyboard(this@ReportIssueActivity)
                }
            }
        }
        // Runs here while project is still null, so only the shorter type list is offered until an
        // area is chosen.
        setupIssueTypes()

        // Clears the required-field error as soon as the summary is edited, so an earlier failed
        // validation stops showing.
        summaryTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                summaryTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Same error clearing as for the summary, for the description field.
        descriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                descriptionTextInputLayout.error = null
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The URI both previews the screenshot and is kept for the report upload.
        intent.getParcelableExtra<Uri>(EXTRA_SCREENSHOT_URI)?.let {
            screenshotUri = it
            screenshotImageView.setImageURI(it)
        }

        sendButton.setOnClickListener {
            // buildIssue runs only after validation passes, because it calls checkNotNull on
            // reporter and project.
            if (validateForm()) {
                submitIssue(buildIssue())
            }
        }
    }

    /**
     * Offers BUG, FEATURE and TASK only when the chosen project's id equals the one id checked
     * here, otherwise BUG and TASK. Example: with FEATURE chosen and the area switched to a
     * project with another id, FEATURE is not in the list, so issueType becomes BUG and the field
     * text is reset to match. Clicked positions map into this same types list.
     */
    private fun setupIssueTypes() {
        val isInternal = project?.projectId == "13570"
        val types = when {
            isInternal -> listOf(IssueType.BUG, IssueType.FEATURE, IssueType.TASK)
            else -> listOf(IssueType.BUG, IssueType.TASK)
        }

        if (!types.contains(issueType)) {
            issueType = IssueType.BUG
        }

        issueTypeAutoCompleteTextView.apply {
            setText(issueType.displayName)
            setAdapter(ArrayAdapter(this@ReportIssueActivity, StringIds.report_issue_dropdown_item, types.map { it.displayName }))
            setOnItemClickListener { _, _, position, _ ->
                issueType = types[position]
            }
        }
    }

    /**
     * Checks every required field instead of stopping at the first failure, so all missing fields
     * show their error at once; whitespace-only summary or description counts as missing.
     */
    private fun validateForm(): Boolean {
        var isValid = true

        if (reporter == null) {
            isValid = false
            reporterTextInputLayout.error = requiredErrorMessage
        }

        if (project == null) {
            isValid = false
            areaTextInputLayout.error = requiredErrorMessage
        }

        if (summaryTextView.text.isBlank()) {
            isValid = false
            summaryTextInputLayout.error = requiredErrorMessage
        }

        if (descriptionTextView.text.isBlank()) {
            isValid = false
            descriptionTextInputLayout.error = requiredErrorMessage
        }

        return isValid
    }

    /**
     * Reads the validated form state and the intent extras, adds device and app details to the
     * typed description, and wraps everything as issue fields.
     */
    private fun buildIssue(): Issue {
        val reporter = checkNotNull(reporter)
        val project = checkNotNull(project)
        val issueType = issueType
        val summary = summaryTextView.text.toString()
        val sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL)
        val amlUrl = intent.getStringExtra(EXTRA_AML_URL)
        val flipboardManager = FlipboardManager.instance

        // listOfNotNull drops the optional lines whose values are null, so the source URL, AML
        // URL, partner id and feed id appear only when known; the typed text is followed by blank
        // lines before the metadata, and all lines are joined by newlines.
        val description = listOfNotNull(
                "${descriptionTextView.text}\n\n",
                "[UID]: " + flipboardManager.currentUser.uid,
                "[Device Type]: Android,${if (flipboardManager.isTabletDevice) "tablet" else "phone"},${flipboardManager.deviceInfo}",
                "[OS Version]: " + flipboardManager.osVersion,
                "[App Version]: " + flipboardManager.deviceDescription,
                "[Device Details]: " + flipboardManager.systemInfo + ',' + flipboardManager.screenSizeDescription,
                "[Locale]: " + ConfigurationCompat.getLocales(resources.configuration)[0],
                sourceUrl?.let { "[Source URL]: $it" },
                amlUrl?.let { "[AML URL]: $it" },
                currentSection?.partnerId2?.let { "[Partner ID]: $it" },
                currentSection?.remoteId?.let { "[Feed ID]: $it" }
        ).joinToString("\n")

        val projectField = Field(project.projectId)
        // Null when the project has no component id, so no component is sent.
        val componentField = project.componentId?.let { listOf(Field(it)) }
        // Only the CLIENT project gets a label, picked by isBoxer; every other project sends null
        // labels.
        val labels = when (project) {
            Project.CLIENT -> listOf(
                    if (flipboardManager.isBoxer) "briefing" else "core"
            )
            else -> null
        }
        val issueTypeField = Field(issueType.id)
        // The reporter is sent as the request participant, by account id.
        val requestParticipantField = Field(reporter.accountId)
        val fields = IssueFields(projectField, componentField, labels, issueTypeField, requestParticipantField, summary, description)

        return Issue(fields)
    }

    /**
     * Works in two network steps: createIssue returns the new key, then flatMapCompletable uploads
     * a report of many diagnostic parts under that key, so the chain completes only when both
     * succeed. issueKey is a captured local so the success dialog can build the link after both
     * steps finish.
     */
    private fun submitIssue(issue: Issue) {
        var issueKey: String? = null

        FlipboardManager.instance.pushClient.apiClient()
                .createIssue(issue)
                .subscribeOnIo()
                .flatMapCompletable { response ->
                    issueKey = response.key
                    val flipboardManager = FlipboardManager.instance
                    // Only the last 200 request log entries are sent, and the same slice is
                    // filtered to ad API requests for a separate part.
                    val requestLogs = RequestLogger.getLogs().takeLast(200)
                    // Arguments may be null: no section, no items extra, no screenshot, or a
                    // toJson call that yields null.
                    flipboardManager.pushClient.apiClient().createReport(
                            response.key,
                            flipboardManager.crashInfo.toJson()?.toJsonBody(),
                            currentSection?.let { section ->
                                mapOf(
                                        "inUserToc" to section.inUserToc,
                                        "loading" to section.isLoading,
                                        "EOF" to section.isEOF,
                                        "actionRefresh" to section.isRefreshable(),
                                        "toc_data" to section.tocSection,
                                        "meta" to section.meta,
                                        "sidebar" to section.sidebarGroups,
                                        "items" to section.items
                                ).toJson()?.toJsonBody()
                            },
                            intent.getStringExtra(EXTRA_ITEMS_ON_PAGE)?.toJsonBody(),
                            flipboardManager.currentUser.userState?.toJson()?.toJsonBody(),
                            globalSharedPrefs.all.toJson()?.toJsonBody(),
                            globalUserSharedPrefs.all.toJson()?.toJsonBody(),
                            FavoritesManager.cacheValues.toJson()?.toJsonBody(),
                            requestLogs.toJson()?.toJsonBody(),
                            requestLogs.filter { RequestLogEntry.isAdApiRequest(it.url) }.toJson()?.toJsonBody(),
                            screenshotUri?.toFile()?.let { file -> file.asRequestBody("image/*".toMediaTypeOrNull()) },
                            HashUtils.payload().toRequestBody("text/plain".toMediaTypeOrNull()),
                            flipboardManager.syncManager.let { syncManager ->
                                mapOf(
                                        "connected" to syncManager.isEnabledForNetwork,
                                        "wifi" to syncManager.isWifi,
                                        "paused" to syncManager.isForeground,
                                        "network_type" to syncManager.networkType,
                                        "is_metered" to syncManager.isMetered,
                                        "reduce_data_use_setting" to syncManager.mobileDataMode,
                                        "available" to syncManager.isCacheOnly
                                )
                            }.toJson()?.toJsonBody(),
                            AppSettings.deviceSettings().toJson()?.toJsonBody(),
                            DebugLogger.readLogcat()?.toJsonBody()
                    )
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // The progress dialog opens on subscribe and is closed in doFinally, which
                    // runs after success or error.
                    progressDialogBuilder
                            .setMessage(StringRes.report_issue_progress_message)
                            .setIndeterminate(true)
                            .setCancelable(false)
                            .show()
                }
                .doOnComplete {
                    // Uses the key captured in the first step to build the browse link.
                    val url = "https://flipboard.atlassian.net/browse/$issueKey"
                    // setItems gets a null listener and the shown dialog's list view then gets its
                    // own click listener, so the items copy or open the link; dismissing the
                    // dialog finishes the activity.
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(this).setUpperTitle("Success! Issue filed as $issueKey")
                            .setItems(arrayOf("Copy link", "View Jira"), null)
                            .setPositiveButton(StringRes.done_button, null)
                            .setOnDismissListener { finish() }
                            .setCancelable(false)
                            .show()
                            .listView
                            .setOnItemClickListener { _, _, position, _ ->
                                when (position) {
                                    0 -> {
                                        BottomSheetUtil.copyToClipboard(this, url)
                                        toaster.showMessage("Jira link copied to clipboard!")
                                    }
                                    1 -> {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    }
                                }
                            }

                }
                .doOnError {
                    // On failure only an error dialog is shown and the form stays filled, so the
                    // user can send again.
                    com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                            .setTitleFromRes(StringRes.report_issue_error_title)
                            .setPositiveButton(StringRes.report_issue_error_ok_text, null)
                            .setCancelable(false)
                            .show()
                }
                .doFinally {
                    // Runs after both outcomes, so the non-cancelable progress dialog never stays
                    // on screen.
                    dismissProgressDialog()
                }
                .subscribe(NoOpCompletableObserver())
    }

    /**
     * Stores the user, saves it unless isAutomatic, and replaces the typed text with one removable
     * chip. Setting the text to a single space goes through the search pipeline as blank text,
     * which yields an empty list and clears the dropdown; removeAllViews keeps at most one chip.
     */
    private fun selectReporter(user: User, isAutomatic: Boolean = false) {
        reporter = user

        if (!isAutomatic) {
            globalSharedPrefs.edit()
                    .putString(PREF_KEY_PREVIOUS_SELECTED_REPORTER, user.toString())
                    .apply()
        }

        reporterTextInputLayout.error = null
        BottomSheetUtil.hideKeyboard(this)
        reporterAutoCompleteTextView.apply {
            isFocusable = false
            setText(" ")
        }
        val chip = Chip(this)
        val avatarUrl = user.avatarUrls["48x48"]
        // The avatar comes from the 48x48 entry; a missing or blank URL uses the placeholder
        // drawable.
        if (avatarUrl == null || avatarUrl.isBlank()) {
            chip.chipIcon = getDrawableOrThrow(ColorIds.avatar_placeholder)
        } else {
            ImageManager.with(this)
                    .load(avatarUrl)
                    .asBitmap(48, 48)
                    .observeOnMainThread()
                    .doOnNext { bitmap ->
                        chip.chipIcon = BitmapDrawable(chip.resources, bitmap)
                    }
                    .bindToView(chip)
                    .subscribe(NoOpObserver())
        }
        chip.text = user.displayName
        chip.isCloseIconVisible = true
        // Closing the chip undoes the selection: clears the field and the saved preference,
        // removes the chip and lets the user type a new search.
        chip.setOnCloseIconClickListener {
            reporter = null
            globalSharedPrefs.edit().remove(PREF_KEY_PREVIOUS_SELECTED_REPORTER).apply()
            reporterChipGroup.removeView(chip)
            reporterAutoCompleteTextView.apply {
                isFocusableInTouchMode = true
                setText(null)
            }
        }
        reporterChipGroup.apply {
            removeAllViews()
            addView(chip)
        }
    }

    /**
     * Asks for confirmation instead of leaving at once; the activity finishes only on the positive
     * button. The on-screen back button also routes here.
     */
    override fun onBackPressed() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitleFromRes(StringRes.cancel_report_dialog_title)
                .setMessage(StringRes.cancel_report_message)
                .setPositiveButton(StringRes.cancel_report_positive_text) { _, _ ->
                    finish()
                }
                .setNegativeButton(StringRes.cancel_report_negative_text, null)
                .setCancelable(false)
                .show()
    }

    override fun getPageName(): String = "report_issue"

    /**
     * Overridden with an empty body, so calling it on this screen does nothing.
     */
    override fun reportIssue(section: Section?, items: List<FeedItem>?) {}

    companion object {

        /**
         * Builds the intent from the current page and starts the activity. With one page item the
         * extra holds that item as pretty JSON and the source URL is set; with several it holds a
         * JSON array and no source URL; with null items both stay null.
         */
        @JvmStatic
        fun start(context: Context, section: Section?, pageItems: List<FeedItem>?, amlUrl: String?, screenshotUri: Uri?) {
            val intent = Intent(context, ReportIssueActivity::class.java).apply {
                putExtra(EXTRA_CURRENT_SECTION_ID, section?.remoteId)
                putExtra(EXTRA_ITEMS_ON_PAGE, when {
                    pageItems == null -> null
                    pageItems.size == 1 -> CommonUtils.toPrettyJson(pageItems[0])
                    else -> pageItems.toJson()
                })
                putExtra(EXTRA_SOURCE_URL, pageItems?.takeIf { it.size == 1 }?.get(0)?.sourceURL)
                putExtra(EXTRA_AML_URL, amlUrl)
                putExtra(EXTRA_SCREENSHOT_URI, screenshotUri)
            }
            // An intent over the binder size limit fails with a RuntimeException caused by
            // TransactionTooLargeException; only that case is retried, and every other exception
            // is rethrown.
            try {
                context.startActivity(intent)
            } catch (e: RuntimeException) {
                if (e.cause !is TransactionTooLargeException) throw e
                // The page items can be too large for the intent; retry without them
                intent.removeExtra(EXTRA_ITEMS_ON_PAGE)
                context.startActivity(intent)
            }
        }

        /**
         * Intent keys written by start and read back in onCreate, buildIssue and submitIssue.
         */
        private const val EXTRA_CURRENT_SECTION_ID = "extra_current_section_id"
        private const val EXTRA_ITEMS_ON_PAGE = "extra_items_on_page"
        private const val EXTRA_SOURCE_URL = "extra_source_url"
        private const val EXTRA_AML_URL = "extra_aml_url"
        private const val EXTRA_SCREENSHOT_URI = "extra_screenshot_uri"
        /**
         * Preference key for the last manually chosen reporter, read in onCreate and removed when
         * its chip is closed.
         */
        private const val PREF_KEY_PREVIOUS_SELECTED_REPORTER = "pref_key_previous_selected_reporter"
    }
}
