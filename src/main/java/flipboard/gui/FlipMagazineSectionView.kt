/*
 * Builds a vertical list where the user picks a magazine to flip into, or starts creating a new
 * one. The constructor fills a list of FlipUIItem entries. It adds a header, a create tile and the
 * user's magazines except the current section. When no magazines remain, it adds a suggested
 * header and three suggestion tiles. It then requests the user's communities and appends them when
 * the result arrives. FlipItemAdapter turns each entry's type number into one of four view
 * holders: tapping a magazine tile hands it to flipInTo, while the create and suggestion tiles
 * open CreateCustomMagazineActivity.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.ServiceDialogs
import app.android.util.ColorUtils
import app.android.util.getColorCompat
import app.android.util.observeOnMainThread
import resources.R
import app.ads2.ImageManager
import app.ads2.bindTo
import app.ads2.findActivity

/**
 * sectionId is dropped from both the owned-magazine and community lists, and is carried by every
 * create and suggestion tile into the creation screen; flipInTo is passed to every
 * MagazineViewHolder the adapter creates.
 */
class FlipMagazineSectionView(private val activity: FlipboardActivity, sectionId: String?, private val flipInTo: (Magazine) -> Unit) {

    private val adapter: FlipItemAdapter = FlipItemAdapter()
    val contentView: RecyclerView
    /**
     * Every adapter callback reads this list, so it must hold the new entries before
     * notifyDataSetChanged is called.
     */
    private var items: List<FlipUIItem> = emptyList()

    init {
        contentView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(
                findActivity(),
                RecyclerView.VERTICAL,
                false
            )
            // The qualified reference picks the outer class's adapter field; a bare adapter inside
            // apply would resolve to the RecyclerView's own property.
            adapter = this@FlipMagazineSectionView.adapter
        }

        // Start with the basic "my magazines" style layout.
        val flipUIItemList = mutableListOf<FlipUIItem>()
        flipUIItemList.add(FlipUIItem.HeaderItem(activity.getResources().getString(R.string.magazines)))
        // The create tile always sits second, right after the first header, whether or not the
        // user owns magazines.
        flipUIItemList.add(FlipUIItem.CreateItem(sectionId))
        // Show all of the current magazines, aside from the one for the current section.
        val ownedMagazines = FlipboardManager.instance.user.allMagazines.filter {
            // Removes the magazine that represents the section being viewed, so the user cannot
            // flip into the section they are already in.
            it.remoteid != sectionId
        }
        flipUIItemList.addAll(ownedMagazines.map { FlipUIItem.MagazineItem(it) })
        // If the user doesn't have any magazines, show some suggestions.
        if (ownedMagazines.isEmpty()) {
            flipUIItemList.add(FlipUIItem.HeaderItem(activity.getString(R.string.suggested)))
            flipUIItemList.add(FlipUIItem.SuggestedItem(
                R.string.magazine_creation_tile_suggestion_arts_entertainment,
                R.color.creation_tile_suggestion_one_background,
                MagazineVisibility.publicMagazine,
                sectionId
            ))
            flipUIItemList.add(FlipUIItem.SuggestedItem(
                R.string.magazine_creation_tile_suggestion_beauty_style,
                R.color.creation_tile_suggestion_two_background,
                MagazineVisibility.publicMagazine,
                sectionId
            ))
            flipUIItemList.add(FlipUIItem.SuggestedItem(
                R.string.magazine_creation_tile_suggestion_politics_news,
                R.color.creation_tile_suggestion_three_background,
                MagazineVisibility.publicMagazine,
                sectionId
            ))
        }
        // items now refers to the same mutable list that loadCommunities appends to later.
        items = flipUIItemList
        adapter.notifyDataSetChanged()

        // Then load the communities and add a section if the user belong to any.
        FlipboardManager.instance.flapClient.getClient()
            .getCommunityMembers(FlipboardManager.instance.user.uid)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .bindTo(contentView)
            .observeOnMainThread()
            .doOnNext { biography: CommunityListResult ->
                loadCommunities(flipUIItemList, this, sectionId, biography)
            }
            .subscribe(EditionChangedEvent())
    }

    /**
     * Called from the doOnNext step of the community request started in init, after
     * observeOnMainThread. It appends a groups header and one MagazineItem per community after
     * whatever init added. A null or empty communities list, or one holding only the current
     * section, leaves the list and adapter unchanged. Each call appends again, so every emission
     * adds its own header and tiles.
     */
    private fun loadCommunities(
        flipUIItemList: MutableList<FlipUIItem>,
        owner: FlipMagazineSectionView,
        sectionId: String?,
        biography: CommunityListResult
    ) {
        // The safe call yields null when communities is null, which the isNullOrEmpty check below
        // treats like an empty list.
        val followableMagazines = biography.communities?.filterTo(ArrayList()) {
            it.remoteid != sectionId
        }
        if (!followableMagazines.isNullOrEmpty()) {
            val headerString =
                owner.activity.getResources().getString(R.string.profile_metric_groups_plural).toUpperCase()
            flipUIItemList.add(FlipUIItem.HeaderItem(headerString))
            flipUIItemList.addAll(followableMagazines.map { FlipUIItem.MagazineItem(it) })
            // The list is reassigned and the adapter notified so the new header and community
            // tiles appear below the existing entries.
            owner.items = flipUIItemList
            owner.adapter.notifyDataSetChanged()
        }
    }

    // This adapter includes four different types of elements:
    // - A header item
    // - A special tile that can be pressed to create a magazine
    // - A suggested magazine to create
    // - The user's own magazines, including any communities they've joined
    private inner class FlipItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            // Returns the fixed number each FlipUIItem subclass passes to its parent, for example
            // 3 for a MagazineItem.
            return items[position].type
        }

        /**
         * onCreateViewHolder picked the holder class from this same item's type, so each cast
         * matches the holder it is paired with.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            if (holder is HeaderViewHolder) {
                holder.bindHeader(items[i] as FlipUIItem.HeaderItem)
            } else if (holder is MagazineCreateViewHolder) {
                holder.bindCreateItem(items[i] as FlipUIItem.CreateItem)
            } else if (holder is SuggestedMagazineViewHolder) {
                holder.bindSuggestedItem(items[i] as FlipUIItem.SuggestedItem)
            } else if (holder is MagazineViewHolder) {
                holder.bindMagazineItem(items[i] as FlipUIItem.MagazineItem)
            }
        }

        /**
         * Types 0, 1 and 2 get their own holders; 3 and any other value fall to the else branch,
         * which builds a MagazineViewHolder carrying flipInTo.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View types match FlipUIItem.type
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> MagazineCreateViewHolder(parent)
                2 -> SuggestedMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_header, parent, false)
    ) {
        private val headerTextView: TextView by viewProperty(this, R.id.flip_ui_header_text)

        fun bindHeader(header: FlipUIItem.HeaderItem) {
            headerTextView.text = header.title
        }
    }

    private class MagazineCreateViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_tile, parent, false)
    ) {
        private val titleTextView: TextView by viewProperty(this, R.id.flip_ui_tile_title)
        private val descriptionTextView: TextView by viewProperty(this, R.id.flip_ui_tile_description)
        private val imageView: ImageView by viewProperty(this, R.id.flip_ui_tile_image)
        /**
         * Set on each bind and read only when the tile is clicked, so a recycled holder launches
         * creation with the section id it was last bound to.
         */
        private var sectionId: String? = null

        fun bindCreateItem(magazineCreateItem: FlipUIItem.CreateItem) {
            sectionId = magazineCreateItem.currentSectionId
        }

        /**
         * The icon, tint, background and texts of the create tile never change, so they are set
         * once here and bindCreateItem only records the section id.
         */
        init {
            val activity = itemView.findActivity()
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.flip_ui_create_icon))
            imageView.setColorFilter(ColorUtils.colorFilterForResource(activity, R.color.flip_ui_create_icon_tint))
            imageView.setBackgroundResource(R.drawable.flip_ui_create_background)
            titleTextView.text = activity.getString(R.string.flip_ui_create_magazine_title)
            descriptionTextView.text = activity.getString(R.string.flip_ui_create_magazine_description)
            itemView.setOnClickListener { view ->
                onCreateClicked(activity, this, view)
            }
        }

        companion object {
            /**
             * Opens magazine creation with no preset title or visibility; only the bound sectionId
             * differs between calls.
             */
            private fun onCreateClicked(activity: FlipboardActivity, owner: MagazineCreateViewHolder, view: View) {
                CreateCustomMagazineActivity.start(
                    activity,
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    null,
                    null,
                    owner.sectionId,
                    null,
                    null
                )
            }
        }
    }

    private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_tile, parent, false)
    ) {
        private val titleTextView: TextView by viewProperty(this, R.id.flip_ui_tile_title)
        private val descriptionTextView: TextView by viewProperty(this, R.id.flip_ui_tile_description)
        private val imageView: ImageView by viewProperty(this, R.id.flip_ui_tile_image)
        /**
         * These three fields start as null and are filled by bindSuggestedItem; the click handler
         * reads them, so a click sends whatever was bound last.
         */
        private var title: String? = null
        private var magazineVisibility: MagazineVisibility? = null
        private var sectionId: String? = null

        init {
            // Suggestion tiles share the generic tile layout but show only a title, so the
            // description view is removed from the layout.
            descriptionTextView.setVisibility(View.GONE)
            itemView.setOnClickListener { view -> onSuggestedClicked(this, view) }
        }

        /**
         * The title is resolved from its string resource here, so the same text can be displayed
         * and later passed to the creation screen as the preset title.
         */
        fun bindSuggestedItem(suggestedMagazineCreateItem: FlipUIItem.SuggestedItem) {
            imageView.setBackgroundResource(suggestedMagazineCreateItem.tileColorResId)
            title = itemView.context.getString(suggestedMagazineCreateItem.titleStringResId)
            titleTextView.setText(title)
            magazineVisibility = suggestedMagazineCreateItem.magazineVisibility
            sectionId = suggestedMagazineCreateItem.currentSectionId
        }

        companion object {
            private fun onSuggestedClicked(owner: SuggestedMagazineViewHolder, view: View) {
                // Makes the same call as the create tile, but forwards the suggestion's title and
                // visibility as the last two arguments so the new magazine starts prefilled.
                CreateCustomMagazineActivity.start(
                    owner.itemView.findActivity(),
                    CreateCustomMagazineActivity.MagazineType.Magazine,
                    false,
                    "flip_ui",
                    2732,
                    null,
                    null,
                    owner.sectionId,
                    owner.title,
                    owner.magazineVisibility
                )
            }
        }
    }

    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.flip_ui_tile, parent, false)
    ) {
        private val titleTextView: TextView by viewProperty(this, R.id.flip_ui_tile_title)
        private val descriptionTextView: TextView by viewProperty(this, R.id.flip_ui_tile_description)
        private val backgroundImageView: ImageView by viewProperty(this, R.id.flip_ui_tile_image)

        /**
         * Each bind replaces the click listener, so the lambda always captures the magazine
         * currently shown rather than one from an earlier binding.
         */
        fun bindMagazineItem(flipUIItem: FlipUIItem.MagazineItem) {
            val activity = itemView.findActivity()
            val magazine = flipUIItem.magazine
            titleTextView.text = magazine.title
            descriptionTextView.text = magazine.magazineVisibility.toString()
            // A plain background colour is set first, so the tile has a fill behind the view while
            // ImageManager loads magazine.image into it.
            backgroundImageView.setBackgroundColor(activity.getColorCompat(R.color.flip_ui_tile_background))
            ImageManager.with(activity).load(magazine.image).into(backgroundImageView)
            itemView.setOnClickListener { view -> onMagazineClicked(magazine, activity, this, view) }
        }

        companion object {
            /**
             * Community magazines must pass two checks before flipInTo runs. A private profile
             * shows the make-public dialog. Otherwise, if the flipboard account's email is
             * unconfirmed, the email dialog opens. Either dialog returns without flipping. If no
             * flipboard account is found, userService is null and the flip goes ahead. Magazines
             * of any other feedType go straight to flipInTo.
             */
            private fun onMagazineClicked(magazine: Magazine, activity: FlipboardActivity, owner: MagazineViewHolder, view: View) {
                // If the user attempts to follow a community, trigger the private/email flows before passing the magazine to the generic flip function.
                if (magazine.feedType == "community") {
                    val currentUser = FlipboardManager.instance.user
                    val flipService = currentUser.findAccount("flipboard")
                    val userService = flipService?.userService
                    if (currentUser.privateProfile) {
                        ServiceDialogs.showMakeProfilePublicDialog(activity, "flip")
                        return
                    } else if (userService != null && !userService.confirmedEmail) {
                        ServiceDialogs.showEmailDialog(activity, magazine.remoteid, magazine.title, userService.email, "flip", "flip_ui")
                        return
                    }
                }

                owner.flipInTo(magazine)
            }
        }
    }

    /**
     * Each subclass's type number is also its adapter view type, so the numbers must stay distinct
     * and match the branches in onCreateViewHolder.
     */
    private sealed class FlipUIItem(val type: Int) {
        class HeaderItem(val title: String) : FlipUIItem(0)
        class CreateItem(val currentSectionId: String?) : FlipUIItem(1)
        class SuggestedItem(val titleStringResId: Int, val tileColorResId: Int, val magazineVisibility: MagazineVisibility, val currentSectionId: String?) : FlipUIItem(2)
        class MagazineItem(val magazine: Magazine) : FlipUIItem(3)
    }
}
