/*
 * Builds a preference screen of test entries that each open a dialog, so dialog layouts can be
 * checked against combinations of title, message, buttons and choice lists. onCreatePreferences
 * adds one entry for a text input dialog, then calls showDialogVariants five times; each call adds
 * nine categories (short, long or no title crossed with short, long or no message), and
 * addDialogCategory fills each category with seven entries, one per non-empty set of the three
 * buttons. A click runs through showDialog, which builds either a MaterialAlertDialogBuilder
 * dialog or an AlertDialogFragment, depending on the fragment flag bound to that entry.
 */
package settings

import android.content.Context
import android.os.Bundle
import android.text.InputType
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceFragmentCompat
import app.ads2.setUpperTitle
import app.android.util.BottomSheetUtil
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import dialog.TextInputDialog as PageController
import flipboard.activities.FlipboardActivity
import validation.TextValidator
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res3.StringRes
import java.util.ArrayList

class DialogTestFragment: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Names the shared preferences file for this fragment's preference manager before any
        // preference is created from it.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val ctx = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(ctx)

        val optionalsCategory = PreferenceCategory(ctx).apply { setTitle("Test validate edit text") }
        // None of these entries has an icon, so the space kept for one is turned off here and on
        // every entry below.
        optionalsCategory.setIconSpaceReserved(false)
        preferenceScreen.addPreference(optionalsCategory)
        val optionalPreference = Preference(ctx).apply { setTitle("Dialog with edit text") }
        optionalPreference.setOnPreferenceClickListener {
            // The host activity must be a FlipboardActivity, or this cast throws when the entry is
            // clicked.
            showEditTextDialog(activity as FlipboardActivity)
            true
        }
        optionalPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(optionalPreference)

        // Five variant groups of 9 categories with 7 entries each, which adds 45 categories and
        // 315 dialog entries below the edit text category.
        showDialogVariants(ctx, preferenceScreen, "No choices", null, null, false)
        showDialogVariants(ctx, preferenceScreen, "Single choice", SampleOptions.options, null, false)
        showDialogVariants(ctx, preferenceScreen, "Multiple choice", null, SampleOptions.options, false)
        showDialogVariants(ctx, preferenceScreen, "Dialog fragment with no choices", null, null, true)
        showDialogVariants(ctx, preferenceScreen, "Dialog fragment with single choices", SampleOptions.options, null, true)

        // The screen is attached only after every category and entry has been added to it.
        setPreferenceScreen(preferenceScreen)
    }

    /**
     * Adds the nine title and message combinations for one choice setup; sufix is appended to
     * every category title so the groups can be told apart.
     */
    private fun showDialogVariants(ctx: Context, preferenceScreen: PreferenceScreen, sufix: String,
                                   singleChoiceItems: Array<String>?,
                                   multipleChoiceItems: Array<String>?,
                                   fragment: Boolean) {
        addDialogCategory(ctx, preferenceScreen, "Dialog with short title and no message: $sufix", fragment,
                        SHORT_TILTE, null, singleChoiceItems, multipleChoiceItems)
        addDialogCategory(ctx, preferenceScreen, "Dialog with short title and short message: $sufix", fragment,
                        SHORT_TILTE, SHORT_MESSAGE, singleChoiceItems, multipleChoiceItems)
        addDialogCategory(ctx, preferenceScreen, "Dialog with short title and long message: $sufix", fragment,
                SHORT_TILTE, LONG_MESSAGE, singleChoiceItems, multipleChoiceItems)

        addDialogCategory(ctx, preferenceScreen, "Dialog with no title and short message: $sufix", fragment,
                null, SHORT_MESSAGE, singleChoiceItems, multipleChoiceItems)
        addDialogCategory(ctx, preferenceScreen, "Dialog with no title and long message: $sufix", fragment,
                null, LONG_MESSAGE, singleChoiceItems, multipleChoiceItems)
        addDialogCategory(ctx, preferenceScreen, "Dialog with no title and no message: $sufix", fragment,
                null, null, singleChoiceItems, multipleChoiceItems)

        addDialogCategory(ctx, preferenceScreen, "Dialog with long title and short message: $sufix", fragment,
                LONG_TILTE, SHORT_MESSAGE, singleChoiceItems, multipleChoiceItems)
        addDialogCategory(ctx, preferenceScreen, "Dialog with long title and long message: $sufix", fragment,
                LONG_TILTE, LONG_MESSAGE, singleChoiceItems, multipleChoiceItems)
        addDialogCategory(ctx, preferenceScreen, "Dialog with long title and no message: $sufix", fragment,
                LONG_TILTE, null, singleChoiceItems, multipleChoiceItems)
    }

    /**
     * Each entry's click listener captures testTitle, testMessage, the choice arrays and the
     * fragment flag, so every dialog opened from this category uses the same text and choices and
     * differs only in its buttons.
     */
    private fun addDialogCategory(ctx: Context, preferenceScreen: PreferenceScreen, title: String, fragment: Boolean,
                                  testTitle: String?, testMessage: String?,
                                  singleChoiceItems: Array<String>?,
                                  multipleChoiceItems: Array<String>?) {
        val optionalsCategory = PreferenceCategory(ctx).apply { setTitle(title) }
        optionalsCategory.setIconSpaceReserved(false)
        preferenceScreen.addPreference(optionalsCategory)

        val positiveOnlyPreference = Preference(ctx).apply { setTitle("Dialog with positive button") }
        positiveOnlyPreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage, "Positive",
                null, null, singleChoiceItems, multipleChoiceItems)
            // Returning true marks the click as handled.
            true
        }
        positiveOnlyPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(positiveOnlyPreference)

        val negativeOnlyPreference = Preference(ctx).apply { setTitle("Dialog with negative button") }
        negativeOnlyPreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage, null,
                "Negative", null, singleChoiceItems, multipleChoiceItems)
            true
        }
        negativeOnlyPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(negativeOnlyPreference)

        val neutralOnlyPreference = Preference(ctx).apply { setTitle("Dialog with Neutral button") }
        neutralOnlyPreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage,
                null, null, "Neutral", singleChoiceItems, multipleChoiceItems)
            true
        }
        neutralOnlyPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(neutralOnlyPreference)

        val positiveNegativePreference = Preference(ctx).apply { setTitle("Dialog with positive and negative") }
        positiveNegativePreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage, "Positive",
                "Negative", null, singleChoiceItems, multipleChoiceItems)
            true
        }
        positiveNegativePreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(positiveNegativePreference)

        val positiveNeutralPreference = Preference(ctx).apply { setTitle("Dialog with positive and neutral") }
        positiveNeutralPreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage, "Positive",
                null, "Neutral", singleChoiceItems, multipleChoiceItems)
            true
        }
        positiveNeutralPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(positiveNeutralPreference)

        val negativeNeutralPreference = Preference(ctx).apply { setTitle("Dialog with Negative and neutral") }
        negativeNeutralPreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage, null,
                "Negative", "Neutral", singleChoiceItems, multipleChoiceItems)
            true
        }
        negativeNeutralPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(negativeNeutralPreference)

        // A null button text in the calls above leaves that button out of the dialog; this entry
        // is the only one in the category that passes all three.
        val allButtonsPreference = Preference(ctx).apply { setTitle("Dialog with three buttons") }
        allButtonsPreference.setOnPreferenceClickListener {
            showDialog(ctx, fragment, testTitle, testMessage, "Positive",
                "Negative", "Neutral", singleChoiceItems, multipleChoiceItems)
            true
        }
        allButtonsPreference.setIconSpaceReserved(false)
        optionalsCategory.addPreference(allButtonsPreference)
    }

    /**
     * Configures a text input dialog through PageController and hands it on to
     * showEditDialogFragment to be titled, given buttons and shown.
     */
    private fun showEditTextDialog(activity: FlipboardActivity) {
        val controller = PageController()
        controller.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        // With a limit of 140 the counter can reach 140, but the validator below treats 140
        // characters as invalid, so 139 is the longest text it accepts.
        controller.setMaxLength(140)
        controller.setShowCounter(true)
        controller.setInitialText("This is a test")
        controller.validators.add(object: TextValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                // Valid only when the text is non-empty and shorter than 140 characters; for
                // example, 139 characters pass and 140 fail.
                return !isEmpty && text.length < 140
            }
        })
        showEditDialogFragment(controller, activity)
    }

    private fun showEditDialogFragment(controller: PageController, activity: FlipboardActivity) {
        controller.setTitle("This is a test")
        // With cancel turned off, the callback below is the only place the dialog gets dismissed.
        controller.setCancelable(false)
        controller.setPositiveButton(StringRes.positive_button_text)
        controller.setNegativeButton(StringRes.negative_button_text)
        controller.setCallback(object : DialogCallback() {
            override fun onPositive(dialog: DialogFragment) {
                // If editText is null, nothing runs and the dialog stays open.
                controller.editText?.apply {
                    if (this.isValid) {
                        dialog.dismiss()
                    } else {
                        // An invalid text keeps the dialog open and plays an error animation on
                        // the field instead.
                        BottomSheetUtil.createErrorAnimation(this).start()
                    }
                }
            }

            override fun onNegative(dialog: DialogFragment) = dialog.dismiss()

            // The neutral press is handed to BottomSheetUtil together with the host activity.
            override fun onNeutral(dialog: DialogFragment) = BottomSheetUtil.handleNeutral(activity)
        })
        // Shown through the activity with the tag "edit_dialog".
        controller.show(activity, "edit_dialog")
    }

    /**
     * The fragment path receives only singleChoiceItems, and multipleChoiceItems is passed on only
     * when building a plain alert dialog.
     */
    private fun showDialog(context: Context, fragment: Boolean,
                           testTitle: String?, testMessage: String?,
                           positiveText: String?,
                           negativeText: String?,
                           neutralText: String?,
                           singleChoiceItems: Array<String>?,
                           multipleChoiceItems: Array<String>?) {
        if (fragment) {
            showDialogFragment(testTitle, testMessage, positiveText,
                negativeText, neutralText, singleChoiceItems)
        } else {
            showDialogWithoutEditText(context, testTitle, testMessage, positiveText,
                negativeText, neutralText, singleChoiceItems, multipleChoiceItems)
        }
    }

    /**
     * Each null argument leaves that part out of the dialog, so one builder covers every title,
     * message and button combination.
     */
    private fun showDialogWithoutEditText(context: Context, testTitle: String?, testMessage: String?,
                                          positiveText: String?, negativeText: String?,
                                          neutralText: String?, singleChoiceItems: Array<String>?,
                                          multipleChoiceItems: Array<String>?) {
        val alertDialogBuilder = MaterialAlertDialogBuilder(context)
        if (testTitle != null) {
            alertDialogBuilder.setUpperTitle(testTitle)
        }
        if (testMessage != null) {
            alertDialogBuilder.setMessage(testMessage)
        }
        if (positiveText != null) {
            // A null listener leaves the button with only the default dismiss that AlertDialog
            // gives every button.
            alertDialogBuilder.setPositiveButton(positiveText, null)
        }
        if (negativeText != null) {
            alertDialogBuilder.setNegativeButton(negativeText, null)
        }
        if (neutralText != null) {
            alertDialogBuilder.setNeutralButton(neutralText, null)
        }

        singleChoiceItems?.let {
            // The first option starts selected and choosing another one triggers no action.
            alertDialogBuilder.setSingleChoiceItems(it, 0, { _, _ ->  })
        }

        multipleChoiceItems?.let {
            // Builds one false flag per option, so with three options nothing starts checked:
            // [false, false, false].
            val checked = ArrayList<Boolean>(it.size).apply {
                repeat(it.size) {
                    add(false)
                }
            }
            alertDialogBuilder.setMultiChoiceItems(it, checked.toBooleanArray(), { _, _, _ -> })
        }
        // Creates and shows the dialog at once; no reference to it is kept.
        alertDialogBuilder.show()
    }

    /**
     * options becomes a single choice list with index 0 selected, and multiple choice lists are
     * not supported on this path.
     */
    private fun showDialogFragment(titleText: String?, messageText: String?,
                                   positiveText: String?, negativeText: String?,
                                   neutralText: String?, options: Array<String>?) {
        AlertDialogFragment().apply {
            if (titleText != null) {
                setTitle(titleText)
            }
            if (messageText != null) {
                setMessage(messageText)
            }
            if (positiveText != null) {
                setPositiveButton(positiveText)
            }
            if (negativeText != null) {
                setNegativeButton(negativeText)
            }
            if (neutralText != null) {
                setNeutralButton(neutralText)
            }
            if (options != null) {
                setSingleChoiceItems(options, 0)
            }
            // Shown on the parent fragment manager of this fragment with a null tag.
            show(this@DialogTestFragment.parentFragmentManager, null)
        }
    }

    /**
     * Fixed texts used to test how dialogs lay out short, long and missing titles and messages.
     */
    private companion object {
        private const val SHORT_TILTE = "This title is short"
        private const val LONG_TILTE = "This title is long, it's for sure longer than the short title. Including this count"
        private const val SHORT_MESSAGE = "This message is short"

        /**
         * The same sentence is repeated fifteen times to force a message long enough to need more
         * room.
         */
        private const val LONG_MESSAGE = "This message is long This message is long This message is long " +
                "This message is long This message is long This message is long " +
                "This message is long This message is long This message is long " +
                "This message is long This message is long This message is long " +
                "This message is long This message is long This message is long "
    }
}
