/*
 * Builds, on first use of the object, a fixed catalogue of page layouts, each a
 * SectionPageTemplate holding areas given as fractions of the page. The init block assigns the
 * named templates first, then the eligible list `templates` that reuses them, then the synthetic
 * templates kept out of that list, and last the combined allTemplates. favoriteCoverTriple is
 * initialized only after init has run. getTemplatesForScreen picks from `templates` alone by
 * screen size in dp, so the synthetic layouts are reached only through their own fields or
 * allTemplates.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

object SectionPageTemplates {
    // the set of templates that are eligible
    // when looking for a template
    @JvmField
    val templates: List<SectionPageTemplate>

    // synthetic templates that will be used
    // but are not eligible to be auto-selected
    @JvmField
    val homeFeedCoverSideBySideTemplate: SectionPageTemplate
    /**
     * Ten equal cells, each half the width and a fifth of the height, filled down the left column
     * and then down the right. Its minWidthDp 550 is never checked by getTemplatesForScreen
     * because the template is not in `templates`.
     */
    @JvmField
    val mostEmailedTemplate: SectionPageTemplate
    /**
     * favoriteCoverDiscoMod returns this same instance, so any change to this layout also changes
     * that one.
     */
    @JvmField
    val favoriteCoverSingle: SectionPageTemplate

    /**
     * Every template built in init: the 17 entries of `templates` followed by the three synthetic
     * ones, 20 in all.
     */
    val allTemplates: List<SectionPageTemplate>

    /**
     * Filters on every call and keeps the order of `templates`, returning an empty list when
     * nothing fits. Trio sets minWidthDp 320, and unevenTeamTemplate and every entry from Narrow
     * team on except Trio set 550. Backup, double team, party of three and Winning keep
     * SectionPageTemplate's default.
     */
    @JvmStatic
    fun getTemplatesForScreen(screenWidthDp: Int, screenHeightDp: Int): List<SectionPageTemplate> =
        templates.filter {
            // All four tests are strict, so a size equal to a bound excludes the template.
            // Example: pillarsTemplate has minWidthDp 550, so a 550 dp wide screen fails 550 > 550
            // and drops it. At 551 dp it passes this test, and it still needs a width below
            // maxWidthDp and a height strictly between minHeightDp and maxHeightDp.
            screenWidthDp > it.minWidthDp && screenWidthDp < it.maxWidthDp &&
                screenHeightDp > it.minHeightDp && screenHeightDp < it.maxHeightDp
        }

    /**
     * Its instance is the 13th entry of `templates`, so it is both eligible for selection and
     * reachable by name.
     */
    val pillarsTemplate: SectionPageTemplate
    @JvmField
    val partyOfThreeTemplate: SectionPageTemplate
    /**
     * The only template here whose area has default = true.
     */
    @JvmField
    val backupTemplate: SectionPageTemplate
    val unevenTeamTemplate: SectionPageTemplate
    @JvmField
    val doubleTeamTemplate: SectionPageTemplate

    /**
     * The five named templates must be assigned before the `templates` list is built, since that
     * list reads them and Kotlin rejects reading a val before it is assigned. The list holds these
     * same instances, with backup, double team, party of three and uneven team as its first four
     * entries.
     */
    init {
        // A single area over the whole page that prefers a landscape image. Being first in
        // `templates`, it leads the result of getTemplatesForScreen whenever its bounds fit the
        // screen.
        backupTemplate = SectionPageTemplate(
            title = "Backup",
            description = "Backup 1up layout",
            itemDescription = listOf("1up"),
            areas = listOf(
                SectionPageTemplate.Area(0f, 0f, 1f, 1f, preferLandscapeImage = true, default = true),
            ),
            foregroundGroupOrder = true,
            transitionTop = true,
        )

        // Two full-width bands stacked at tops 0 and 0.5, each 0.5 high. 1 / 2f divides by a Float
        // literal and gives 0.5, whereas 1 / 2 would be integer division and give 0, so every
        // fraction here keeps one Float operand.
        doubleTeamTemplate = SectionPageTemplate(
            title = "Double Team",
            description = "2up layout",
            itemDescription = listOf("2up, halves"),
            areas = listOf(
                SectionPageTemplate.Area(
                    0f, 0f, 1f, 1 / 2f
                ),
                SectionPageTemplate.Area(
                    0f, 1 / 2f, 1f, 1 / 2f
                ),
            ),
            foregroundGroupOrder = true,
        )

        // Three full-width bands at tops 0, 1/3 and 2/3, each 1/3 high, so the last one ends at 1.
        // The backup areas repeat this geometry and differ only by alignTop = true.
        partyOfThreeTemplate = SectionPageTemplate(
            title = "Party of 3",
            description = "3up even split",
            itemDescription = listOf("3up, halves"),
            areas = listOf(
                SectionPageTemplate.Area(
                    0f, 0f, 1f, 1 / 3f
                ),
                SectionPageTemplate.Area(
                    0f, 1 / 3f, 1f, 1 / 3f
                ),
                SectionPageTemplate.Area(
                    0f, 2 / 3f, 1f, 1 / 3f
                ),
            ),
            backupAreas = listOf(
                SectionPageTemplate.Area(
                    0f, 0f, 1f, 1 / 3f, alignTop = true
                ),
                SectionPageTemplate.Area(
                    0f, 1 / 3f, 1f, 1 / 3f, alignTop = true
                ),
                SectionPageTemplate.Area(
                    0f, 2 / 3f, 1f, 1 / 3f, alignTop = true
                ),
            ),
            foregroundGroupOrder = true,
        )

        // The main areas form a 2 by 2 grid of half-width, half-height cells. The backup areas
        // instead put the four items side by side as full-height columns 0.25 wide, starting at 0,
        // 0.25, 0.5 and 0.75. Widths of 550 dp or less exclude it, and it also sets
        // minPortraitRatio 0.25.
        pillarsTemplate = SectionPageTemplate(
            title = "Pillars",
            description = "4up layout, all portrait",
            itemDescription = listOf("4up"),
            areas = listOf(
                SectionPageTemplate.Area(
                    0f,
                    0f,
                    0.5f,
                    0.5f
                ),
                SectionPageTemplate.Area(
                    0.5f,
                    0f,
                    0.5f,
                    0.5f
                ),
                SectionPageTemplate.Area(
                    0f,
                    0.5f,
                    0.5f,
                    0.5f
                ),
                SectionPageTemplate.Area(
                    0.5f,
                    0.5f,
                    0.5f,
                    0.5f
                ),
            ),
            backupAreas = listOf(
                SectionPageTemplate.Area(
                    0f,
                    0f,
                    0.25f,
                    1.0f,
                    alignTop = true
                ),
                SectionPageTemplate.Area(
                    0.25f,
                    0f,
                    0.25f,
                    1.0f,
                    alignTop = true
                ),
                SectionPageTemplate.Area(
                    0.5f,
                    0f,
                    0.25f,
                    1.0f,
                    alignTop = true
                ),
                SectionPageTemplate.Area(
                    0.75f,
                    0f,
                    0.25f,
                    1.0f,
                    alignTop = true
                ),
            ),
            minWidthDp = 550,
            minPortraitRatio = 0.25f,
        )

        // A full-width band 0.65 high that prefers a landscape image sits over a second band
        // starting at 0.65 and 0.35 high, so together they fill the page. Unlike the other
        // templates with layoutHelper set, this one is in `templates`, so getTemplatesForScreen
        // can return it.
        unevenTeamTemplate = SectionPageTemplate(
            title = "Uneven team",
            description = "2up layout",
            itemDescription = listOf("2up"),
            areas = listOf(
                SectionPageTemplate.Area(
                    0f, 0f, 1f,
                    0.65f,
                    preferLandscapeImage = true
                ),
                SectionPageTemplate.Area(
                    0f, 0.65f, 1f, 0.35f,
                ),
            ),
            minWidthDp = 550,
            layoutHelper = true,
        )

        // Taken as left, top, width and height fractions, each layout's areas, and its backup
        // areas, cover the page without overlap. Trio's backup sets one 0.4 wide column beside two
        // stacked halves 0.6 wide. Tempo staggers its columns at 2/3 on the left and 3/5 on the
        // right, and ZigZag swaps 0.6 and 0.4 widths between its two rows. Tweetie puts a 0.7 high
        // right half beside two 0.35 high cells above a full-width 0.3 strip, and only Tweetie
        // sets centerPhone.
        templates = listOf(
            backupTemplate,
            doubleTeamTemplate,
            partyOfThreeTemplate,
            unevenTeamTemplate,
            SectionPageTemplate(
                title = "Winning",
                description = "2up layout",
                itemDescription = listOf("2up"),
                areas = listOf(
                    SectionPageTemplate.Area(
                        0f, 0f, 1f, 0.55f
                    ),
                    SectionPageTemplate.Area(
                        0f, 0.55f, 1f, 0.45f
                    ),
                ),
            ),
            SectionPageTemplate(
                title = "Narrow team",
                description = "2up layout for portrait items",
                itemDescription = listOf("narrow"),
                areas = listOf(
                    SectionPageTemplate.Area(
                        0f, 0f, 0.5f, 1f
                    ),
                    SectionPageTemplate.Area(
                        0.5f, 0f, 0.5f, 1f
                    ),
                ),
                minWidthDp = 550,
                minPortraitRatio = 0.25f,
            ),
            SectionPageTemplate(
                title = "Head",
                description = "3up with main item",
                itemDescription = listOf("3up, halves"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, preferLandscapeImage = true),
                    SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f),
                ),
                minWidthDp = 550,
                foregroundGroupOrder = true,
                transitionTop = true,
            ),
            SectionPageTemplate(
                title = "Power picture",
                description = "3up",
                itemDescription = listOf("hugeLeft"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.7f, preferLandscapeImage = true),
                    SectionPageTemplate.Area(0f, 0.7f, 0.5f, 0.3f),
                    SectionPageTemplate.Area(0.5f, 0.7f, 0.5f, 0.3f),
                ),
                minWidthDp = 550,
                foregroundGroupOrder = true,
                transitionTop = true,
            ),
            SectionPageTemplate(
                title = "Power picture, right",
                description = "3up",
                itemDescription = listOf("3up"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, preferLandscapeImage = true),
                    SectionPageTemplate.Area(0f, 0.6f, 0.6f, 0.4f),
                    SectionPageTemplate.Area(0.6f, 0.6f, 0.4f, 0.4f),
                ),
                minWidthDp = 550,
                foregroundGroupOrder = true,
                transitionTop = true,
            ),
            SectionPageTemplate(
                title = "Trio",
                description = "3up, one bigger two smaller",
                itemDescription = listOf("3up, thirds"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1 / 2f),
                    SectionPageTemplate.Area(0f, 1 / 2f, 1f, 1 / 4f),
                    SectionPageTemplate.Area(0f, 3 / 4f, 1f, 1 / 4f),
                ),
                backupAreas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 4 / 10f, 1f, alignTop = true),
                    SectionPageTemplate.Area(4 / 10f, 0f, 6 / 10f, 2 / 4f, alignTop = true),
                    SectionPageTemplate.Area(4 / 10f, 2 / 4f, 6 / 10f, 2 / 4f, alignTop = true),
                ),
                foregroundGroupOrder = true,
                minWidthDp = 320,
            ),
            SectionPageTemplate(
                title = "Trio alt",
                description = "3up, 1 landscape 2 portrait split in portrait",
                itemDescription = listOf("3up"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 2 / 5f, preferLandscapeImage = true),
                    SectionPageTemplate.Area(0f, 2 / 5f, 1 / 2f, 3 / 5f),
                    SectionPageTemplate.Area(1 / 2f, 2 / 5f, 1 / 2f, 3 / 5f),
                ),
                backupAreas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1 / 3f, 1f, alignTop = true),
                    SectionPageTemplate.Area(1 / 3f, 0f, 1 / 3f, 1f, alignTop = true),
                    SectionPageTemplate.Area(2 / 3f, 0f, 1 / 3f, 1f, alignTop = true),
                ),
                minWidthDp = 550,
            ),
            SectionPageTemplate(
                title = "Tempo",
                description = "4up layout, 2 square",
                itemDescription = listOf("4up"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 2f / 3),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 3f / 5),
                    SectionPageTemplate.Area(0f, 2f / 3, 0.5f, 1f / 3f),
                    SectionPageTemplate.Area(0.5f, 3f / 5, 0.5f, 2f / 5f),
                ),
                backupAreas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1 / 3f, 1f, alignTop = true),
                    SectionPageTemplate.Area(1 / 3f, 0f, 1 / 3f, 1f, alignTop = true),
                    SectionPageTemplate.Area(2 / 3f, 0f, 1 / 3f, 2 / 4f, alignTop = true),
                    SectionPageTemplate.Area(2 / 3f, 2 / 4f, 1 / 3f, 2 / 4f, alignTop = true),
                ),
                minWidthDp = 550,
            ),
            pillarsTemplate,
            SectionPageTemplate(
                title = "ZigZag",
                description = "4up layout",
                itemDescription = listOf("4up"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.6f, 0.5f),
                    SectionPageTemplate.Area(0.6f, 0f, 0.4f, 0.5f),

                    SectionPageTemplate.Area(0f, 0.5f, 0.4f, 0.5f),
                    SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f),
                ),
                minWidthDp = 550,
            ),
            SectionPageTemplate(
                title = "Tweetie",
                description = "status item layout",
                itemDescription = listOf("status"),
                areas = listOf(
                    SectionPageTemplate.Area(1 / 2f, 0f, 1 / 2f, 0.7f),
                    SectionPageTemplate.Area(0f, 0f, 2 / 4f, 0.35f),
                    SectionPageTemplate.Area(0f, 0.35f, 2 / 4f, 0.35f),
                    SectionPageTemplate.Area(0f, 0.7f, 1f, 0.3f),
                ),
                backupAreas = listOf(
                    SectionPageTemplate.Area(0.65f, 0f, 0.35f, 1f, alignTop = true),
                    SectionPageTemplate.Area(0f, 0f, 0.65f, 1 / 3f, alignTop = true),
                    SectionPageTemplate.Area(0f, 1 / 3f, 0.65f, 1 / 3f, alignTop = true),
                    SectionPageTemplate.Area(0f, 2 / 3f, 0.65f, 1 / 3f, alignTop = true),
                ),
                minWidthDp = 550,
                foregroundGroupOrder = true,
                centerPhone = true,
            ),
            SectionPageTemplate(
                title = "Adagio",
                description = "5up layout, 4 square",
                itemDescription = listOf("5up"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1 / 3f),
                    SectionPageTemplate.Area(0f, 1 / 3f, 1 / 2f, 1 / 3f),
                    SectionPageTemplate.Area(1 / 2f, 1 / 3f, 1 / 2f, 1 / 3f),
                    SectionPageTemplate.Area(0f, 2 / 3f, 1 / 2f, 1 / 3f),
                    SectionPageTemplate.Area(1 / 2f, 2 / 3f, 1 / 2f, 1 / 3f),
                ),
                minWidthDp = 550,
            ),
            SectionPageTemplate(
                title = "Sixes",
                description = "6up layout, all square",
                itemDescription = listOf("6up"),
                areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1 / 2f, 1 / 3f),
                    SectionPageTemplate.Area(1 / 2f, 0f, 1 / 2f, 1 / 3f),

                    SectionPageTemplate.Area(0f, 1 / 3f, 1 / 2f, 1 / 3f),
                    SectionPageTemplate.Area(1 / 2f, 1 / 3f, 1 / 2f, 1 / 3f),

                    SectionPageTemplate.Area(0f, 2 / 3f, 1 / 2f, 1 / 3f),
                    SectionPageTemplate.Area(1 / 2f, 2 / 3f, 1 / 2f, 1 / 3f),
                ),
                minWidthDp = 550,
            ),
        )

        // Built after `templates` and kept out of it: a full-width area 0.6 high over two
        // side-by-side areas 0.5 wide and 0.4 high. No area prefers a landscape image and no size
        // bound is set, so SectionPageTemplate's defaults apply.
        homeFeedCoverSideBySideTemplate = SectionPageTemplate(
            title = "Home Feed Cover Side By Side",
            description = "1 huge item with two side-by-side items",
            itemDescription = listOf("3up"), // Home Feed Cover item, then 2 items side by side
            areas = listOf(
                SectionPageTemplate.Area(0f, 0f, 1f, 0.6f),
                SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f),
                SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f),
            ),
            layoutHelper = true,
        )

        // SectionPageTemplate used for the single cover item of a favorite section in the home carousel
        favoriteCoverSingle = SectionPageTemplate(
            title = "Favorite Cover Single",
            description = "1 full page cover item",
            itemDescription = listOf("1up"),
            areas = listOf(
                SectionPageTemplate.Area(0f, 0f, 1f, 1f, fullBleedPortrait = true, fullBleedLandscape = true),
            ),
            layoutHelper = true,
        )

        // SectionPageTemplate used to display a most emailed list in a 5 + 5 layout
        mostEmailedTemplate = SectionPageTemplate(
            title = "NYTMostEmailed",
            description = "10 up 2x5 partitioned equally",
            itemDescription = listOf("10up"),
            areas = listOf(
                SectionPageTemplate.Area(0f, 0f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(0f, 1 / 5f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(0f, 2 / 5f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(0f, 3 / 5f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(0f, 4 / 5f, 1 / 2f, 1 / 5f),

                SectionPageTemplate.Area(1 / 2f, 0f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(1 / 2f, 1 / 5f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(1 / 2f, 2 / 5f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(1 / 2f, 3 / 5f, 1 / 2f, 1 / 5f),
                SectionPageTemplate.Area(1 / 2f, 4 / 5f, 1 / 2f, 1 / 5f),
            ),
            minWidthDp = 550,
        )

        // Built last, once every template it names is assigned. Each + yields a new list, so
        // `templates` itself stays at 17 entries. favoriteCoverTriple is declared after this init
        // block and its initializer has not run yet, which is why it is absent.
        allTemplates = templates + homeFeedCoverSideBySideTemplate + mostEmailedTemplate + favoriteCoverSingle
    }

    /** Favorite cover with one item on the top half and two side by side below. */
    @JvmField
    val favoriteCoverTriple: SectionPageTemplate = SectionPageTemplate(
        title = "Favorite Cover Triple",
        description = "3 item cover, 1 on top and 2 below",
        itemDescription = listOf("3up"),
        areas = listOf(
            SectionPageTemplate.Area(0f, 0f, 1f, 1 / 2f),
            SectionPageTemplate.Area(0f, 1 / 2f, 1 / 2f, 1 / 2f),
            SectionPageTemplate.Area(1 / 2f, 1 / 2f, 1 / 2f, 1 / 2f),
        ),
        layoutHelper = true,
    )

    /** Favorite cover led by a disco module: the module fills the page. */
    fun favoriteCoverDiscoMod(): SectionPageTemplate = favoriteCoverSingle
}
