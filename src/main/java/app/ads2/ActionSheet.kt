/*
 * Builds and shows a bottom-sheet dialog of tappable action rows. The constructor inflates the
 * sheet layout and reads the theme colors. The add methods then append rows, dividers, section
 * headers, custom views or a loading indicator to one container, in call order. show then makes
 * the layout the dialog's content and displays it. Only action rows, views from addView and the
 * loading indicator raise actionCount, and show will not display a sheet whose count is zero.
 */
package app.ads2

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.android.util.getColorCompat
import app.android.util.getThemeDataValue
import app.android.util.setImageOrHide
import app.android.util.setTextOrHide
import app.res3.ColorRes
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.gui.ViewBindings

class ActionSheet(private val context: Context) {
    private val dialog: BottomSheetDialog
    private val actionsContainer: ViewGroup
    private val doneButton: View
    private val contentView: ViewGroup
    private val dividerHeight: Int by ViewBindings.lazyDimen(context, DrawableIds.actionSheetDividerHeight)
    private val dividerMargin: Int by ViewBindings.lazyDimen(context, DrawableIds.actionSheetDividerMargin)
    private val dividerColor: Int
    private val textColor: Int
    private val iconColor: Int
    /**
     * Non-null only while the indicator added by setLoading is in the container, so repeated
     * setLoading calls add or remove it at most once.
     */
    private var loadingView: BusyIndicatorView? = null
    /**
     * Counts the entries that make the sheet worth showing. Dividers and section headers are left
     * out, so a sheet holding only those is never shown.
     */
    private var actionCount: Int = 0

    init {
        dialog = BottomSheetDialog(context)
        // Inflated without a parent; it becomes the dialog's content only when show is called.
        contentView = LayoutInflater.from(context).inflate(StringIds.bottomSheetLayout, null) as ViewGroup
        actionsContainer = contentView.findViewById<ViewGroup>(IdRes.bottomSheetContentView)!!
        doneButton = contentView.findViewById<View>(IdRes.bottomSheetDoneButton)!!

        dividerColor = context.getThemeDataValue(ColorRes.dividerColor)
        textColor = context.getThemeDataValue(ColorRes.actionColor)
        iconColor = context.getThemeDataValue(ColorRes.actionColor)
    }

    /**
     * Turns each resource id into a string, color or drawable, with 0 meaning absent. A 0 color id
     * falls back to the theme colors and a 0 icon id gives no icon. A 0 title id adds nothing at
     * all. Otherwise it hands the resolved values to addActionItem.
     */
    fun addAction(
            titleResId: Int,
            subtitleResId: Int = 0,
            titleColorResId: Int = 0,
            subtitleColorResId: Int = 0,
            iconResId: Int = 0,
            iconColorResId: Int = 0,
            showSelectedIcon: Boolean = false,
            trailingDrawable: Drawable? = null,
            dismissOnClick: Boolean = true,
            onActionClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet = apply {
        if (titleResId != 0) {
            val title = context.resources.getString(titleResId)
            val description: String? = if (subtitleResId != 0) context.resources.getString(subtitleResId) else null
            val titleColor = if (titleColorResId != 0) context.getColorCompat(titleColorResId) else textColor
            val descriptionColor = if (subtitleColorResId != 0) context.getColorCompat(subtitleColorResId) else textColor
            val icon = if (iconResId != 0) ContextCompat.getDrawable(context, iconResId) else null
            val iconTint = if (iconColorResId != 0) context.getColorCompat(iconColorResId) else iconColor

            addActionItem(
                    title,
                    description,
                    titleColor,
                    descriptionColor,
                    icon,
                    iconTint,
                    showSelectedIcon,
                    trailingDrawable,
                    dismissOnClick,
                    onActionClickListener
            )
        }
    }

    fun addActionItem(
            title: CharSequence,
            description: CharSequence? = null,
            titleColor: Int = textColor,
            descriptionColor: Int = textColor,
            icon: Drawable? = null,
            iconColor: Int = this.iconColor,
            showSelectedIcon: Boolean = false,
            trailingDrawable: Drawable? = null,
            dismissOnClick: Boolean = true,
            onActionClickListener: (ActionListItemHolder) -> Unit
    ): ActionSheet = apply {
        // A blank title, such as "  ", adds no row and leaves actionCount unchanged.
        if (title.isBlank()) {
            return@apply
        }

        val actionItemView = ActionListItemHolder(actionsContainer)

        // The listener runs before the dialog is dismissed, so it still sees the open sheet while
        // it handles the tap. With dismissOnClick false the sheet stays open.
        actionItemView.itemView.setOnClickListener {
            onActionClickListener(actionItemView)
            if (dismissOnClick) {
                dialog.dismiss()
            }
        }

        actionItemView.titleView.text = title
        actionItemView.titleView.setTextColor(titleColor)
        actionItemView.descriptionView.setTextOrHide(description)
        actionItemView.descriptionView.setTextColor(descriptionColor)

        // The extra padding is applied only when there is a trailing drawable to keep apart from
        // the title text.
        if (trailingDrawable != null) {
            actionItemView.titleView.setCompoundDrawables(null, null, trailingDrawable, null)
            actionItemView.titleView.compoundDrawablePadding = context.resources.getDimensionPixelSize(DrawableIds.actionSheetDrawablePadding)
        }
        actionItemView.iconView.setImageOrHide(icon)
        actionItemView.iconView.setColorFilter(iconColor)
        actionItemView.selectedIconView.visibility = if (showSelectedIcon) View.VISIBLE else View.GONE

        actionsContainer.addView(actionItemView.itemView)
        actionCount += 1
    }

    /**
     * A 0 id uses the theme divider color. The divider spans the container's width, is inset by
     * dividerMargin on both sides and does not count as an action.
     */
    fun addDivider(dividerColorResId: Int = 0): ActionSheet {
        val dividerColor = if (dividerColorResId != 0) context.getColorCompat(dividerColorResId) else this.dividerColor
        val divider = View(context)
        divider.setBackgroundColor(dividerColor)
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dividerHeight)

        params.leftMargin = dividerMargin
        params.rightMargin = dividerMargin
        actionsContainer.addView(divider, params)
        return this
    }

    /**
     * Uses the section-title layout, which is distinct from addSectionHeader's. The header is
     * attached but does not count as an action.
     */
    fun addSectionTitle(headerText: CharSequence): ActionSheet {
        val header = LayoutInflater.from(context).inflate(StringIds.sectionTitleLayout, actionsContainer, false) as TextView
        header.text = headerText
        actionsContainer.addView(header)
        return this
    }

    /**
     * Resolves the string through the container's context and hands it to addSectionHeader.
     */
    fun addSectionTitleResId(stringResId: Int): ActionSheet {
        return addSectionHeader(actionsContainer.context.resources.getString(stringResId))
    }

    /**
     * Like addSectionTitle but with the section-header layout. It does not count toward
     * actionCount either.
     */
    fun addSectionHeader(headerText: CharSequence): ActionSheet {
        val header = LayoutInflater.from(context).inflate(StringIds.sectionHeaderLayout, actionsContainer, false) as TextView
        header.text = headerText
        actionsContainer.addView(header)
        return this
    }

    /**
     * Counts as an action, so a sheet built only from custom views can still be shown.
     */
    fun addView(view: View): ActionSheet = apply {
        actionsContainer.addView(view)
        actionCount += 1
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The container is passed only so the layout params suit it; the view is not attached. Pass it
     * to addView to display it and have it counted.
     */
    fun inflateLayout(layoutResId: Int): View = LayoutInflater.from(context).inflate(layoutResId, actionsContainer, false)

    /**
     * Idempotent: passing true while already loading, or false while not loading, changes nothing.
     * The indicator counts as an action, so on its own it lets show display the sheet.
     */
    fun setLoading(loading: Boolean): ActionSheet = apply {
        if (loading && loadingView == null) {
            val newLoadingView = BusyIndicatorView(context)
            actionsContainer.addView(newLoadingView)
            loadingView = newLoadingView
            actionCount += 1
        } else if (!loading && loadingView != null) {
            actionsContainer.removeView(loadingView)
            loadingView = null
            actionCount -= 1
        }
    }

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    fun setOnDismissListener(onDismissListener: DialogInterface.OnDismissListener) {
        dialog.setOnDismissListener(onDismissListener)
    }

    fun show() {
        // With no counted entries, the exception is recorded rather than thrown, and the dialog is
        // not shown.
        if (actionCount < 1) {
            CrashReporter.recordException(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
        } else {
            dialog.setContentView(contentView)
            dialog.show()
        }
    }

    /**
     * Replaces any show listener already set on the dialog.
     */
    fun setConfirmListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        // Open the sheet fully expanded as soon as it is shown
        dialog.setOnShowListener { dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED }
    }

    companion object Factory {
        /**
         * Same as calling the constructor directly.
         */
        fun create(context: Context): ActionSheet {
            return ActionSheet(context)
        }
    }
}
