package flipboard.gui

/**
 * A menu option.
 *
 * @param optionNameResId String resource of the option's name.
 * @param optionIconResId Resource id of the option's icon.
 * @param optionAction The option's action.
 */
internal class MenuOption(val optionNameResId: Int, val optionIconResId: Int, val optionAction: () -> Unit)
