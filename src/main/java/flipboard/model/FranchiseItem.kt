/*
 * Models a ValidItem of type "group" with a title, child items, an optional section link and style
 * fields. Its showAsSingleItem flag is computed once, from groupType, when the object is built.
 */
package flipboard.model

open class FranchiseItem<T>(
        core: ItemCore<T>,
        val title: String?,
        val items: List<ValidItem<T>>,
        val sectionLink: ValidSectionLink?,
        val numbered: Boolean,
        val description: String?,
        val style: String?,
        val preferredLayoutStyle: String?,
        val groupType: String?
) : ValidItem<T>("group", core) {

    /**
     * For example, "recommendedTopics" gives true, while null or any other string gives false.
     * Changing groupType later is not possible, since it is a val.
     */
    val showAsSingleItem = showAsSingleItem(groupType)

    companion object {
        const val GROUP_TYPE_RECOMMENDED_TOPICS = "recommendedTopics"
        const val GROUP_TYPE_RECOMMENDED_MAGAZINES = "recommendedMagazines"

        /**
         * Group types whose items are shown as a single item.
         */
        private val singleItemGroupTypes = setOf(GROUP_TYPE_RECOMMENDED_TOPICS, GROUP_TYPE_RECOMMENDED_MAGAZINES)

        // The check is plain set membership, so a null groupType is allowed and gives false.
        fun showAsSingleItem(groupType: String?) = singleItemGroupTypes.contains(groupType)
    }
}
