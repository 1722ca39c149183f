package flipboard.model

/** A content drawer entry showing [sections] (those with bricks) as one carousel. */
class CarouselCard : ContentDrawerListItemBase() {
    var sections: List<ConfigSection?> = emptyList()

    override fun getItemType(): Int = TYPE_CAROUSEL

    companion object {
        const val TYPE_CAROUSEL = 12
    }
}
