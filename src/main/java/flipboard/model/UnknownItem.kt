/*
 * A clickable item with only core and source URL, typed "synthetic-client-unknown-item-type".
 */
package flipboard.model

class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String) : ValidClickableItem<T>("synthetic-client-unknown-item-type", core, sourceUrl)
