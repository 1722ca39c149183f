/*
 * Callback that dismisses the switcher's options dialog when invoked.
 */
package flipboard.gui.section

class DismissDialogThree(private val instance: FastSectionSwitcher) : (() -> Unit) {
	override fun invoke() {
		instance.optionsDialog.dismiss()
	}
}
