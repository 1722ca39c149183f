/*
 * Feed row that draws a divider and reports a brand safety flag, false unless given.
 */
package app.feed.item

class DividerItem
/**
 * Create a divider item
 */
constructor(private val brandSafetyOk: Boolean = false) :
    PackageItem(FeedAdapter.ViewType.DIVIDER, false, false, false),
    BrandSafetyAware {

    override fun isBrandSafetyOk(): Boolean = brandSafetyOk

}
