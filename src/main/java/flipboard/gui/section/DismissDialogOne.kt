/*
 * Callback that dismisses the switcher's options dialog when invoked.
 */
package flipboard.gui.section

class DismissDialogOne(private val fastSection: FastSectionSwitcher) : (() -> Unit) {
	override fun invoke() {
		fastSection.optionsDialog.dismiss()
	}
}
