package flipboard.model

class SectionPageTemplate(
    /**
     * machine name of the page layout template
     */
    val name: String,

    /**
     * human readable description of layout
     */
    val description: String,

    // what item types can this page be rendered for?
    val types: List<String>,

    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,

    val maxFrequency: Float = 0.0f, // don't use this page more than once every this many items

    val areas: List<Area>,
    val areasLandscape: List<Area>? = null,

    val allowedAsFirstPage: Boolean = false,
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false, // treat all the areas on the page as a single area and populate with multiple items
    val allowOverlayLogo: Boolean = false // push alternate layout if board has a logo
) {

    /** Areas to fall back on when the items don't fit the regular ones. */
    var backupAreas: List<Area>? = null
        private set
    var foregroundGroupOrder = false
        private set
    var transitionTop = false
        private set
    var minPortraitRatio = 0f
        private set
    var centerPhone = false
        private set
    var layoutHelper = false
        private set

    /** A built-in template, named by its title and described by the layout types of its items (such as "3up"). */
    constructor(
        title: String,
        description: String,
        itemDescription: List<String>,
        areas: List<Area>,
        backupAreas: List<Area>? = null,
        minWidthDp: Int = 0,
        foregroundGroupOrder: Boolean = false,
        transitionTop: Boolean = false,
        minPortraitRatio: Float = 0f,
        centerPhone: Boolean = false,
        layoutHelper: Boolean = false
    ) : this(name = title, description = description, types = itemDescription, minWidthDp = minWidthDp, areas = areas) {
        // The primary constructor leaves these at their defaults; only this constructor sets them,
        // as the setters are private.
        this.backupAreas = backupAreas
        this.foregroundGroupOrder = foregroundGroupOrder
        this.transitionTop = transitionTop
        this.minPortraitRatio = minPortraitRatio
        this.centerPhone = centerPhone
        this.layoutHelper = layoutHelper
    }

    /**
     * Counts the portrait areas, whatever areasLandscape holds.
     */
    val numberOfItems: Int
        get() = areas.size

    /**
     * && binds tighter than ||, so allowedAsFirstPageForPriorityOrdered alone permits any feed,
     * while allowedAsFirstPage only counts when not priority ordered.
     */
    fun isAllowedAsFirstPage(isPriorityOrdered: Boolean): Boolean {
        return allowedAsFirstPage && !isPriorityOrdered || allowedAsFirstPageForPriorityOrdered
    }

    /**
     * Landscape falls back to the portrait areas when no landscape list is given.
     */
    fun getAreas(portrait: Boolean): List<Area> {
        if (portrait || areasLandscape == null) {
            return areas
        }
        return areasLandscape
    }

    class Area @JvmOverloads constructor(
        /**
         * horizontal offset from left edge of page for start of area  (0-1)
         */
        val x: Float,
        /**
         * vertical offset from top edge of page for start of area  (0-1)
         */
        val y: Float,
        /**
         * width of area (percentage of page width, from 0-1)
         */
        val width: Float,
        /**
         * height of area (percentage of page height, from 0-1)
         */
        val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false,
        val preferLandscapeImage: Boolean = false,
        val default: Boolean = false,
        val alignTop: Boolean = false
    ) {
        /**
         * Unless portrait or marked landscapeArea, the area is mirrored across the diagonal: width
         * and height swap, as do x and y. Example: width 0.5, height 0.25 gives landscape height
         * 0.5.
         */
        fun getHeight(portrait: Boolean): Float {
            return if (portrait || landscapeArea) {
                height
            } else {
                width
            }
        }

        fun getWidth(portrait: Boolean): Float {
            return if (portrait || landscapeArea) {
                width
            } else {
                height
            }
        }

        /**
         * Same swap as the sizes: in landscape x is read from y.
         */
        fun getX(portrait: Boolean): Float {
            return if (portrait || landscapeArea) {
                x
            } else {
                y
            }
        }

        fun getY(portrait: Boolean): Float {
            return if (portrait || landscapeArea) {
                y
            } else {
                x
            }
        }
    }
}
