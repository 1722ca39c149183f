/*
 * Sealed ValidItem subtype that adds a source URL and passes type and core up to ValidItem.
 */
package flipboard.model

sealed class ValidClickableItem<T>(
        type: String,
        core: ItemCore<T>,
        val sourceUrl: String
) : ValidItem<T>(type, core)
