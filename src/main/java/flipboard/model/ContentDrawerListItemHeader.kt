package flipboard.model

/** A heading row between groups of entries in the content drawer. */
open class ContentDrawerListItemHeader(title: String?, description: String?) : ContentDrawerListItemBase() {
    init {
        this.title = title
        this.description = description
    }

    override fun getItemType(): Int = TYPE_HEADER

    companion object {
        const val TYPE_HEADER = 0
    }
}
