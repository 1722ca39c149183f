package app.feed.item

/** A feed row that says whether a brand-safety ad may be placed next to it. */
interface BrandSafetyAware {
    fun isBrandSafetyOk(): Boolean
}
