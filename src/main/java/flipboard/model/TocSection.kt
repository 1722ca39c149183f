/*
 * Describes one table-of-contents section, keyed by its remote id. Each real title change is
 * broadcast on sectionTitleBus. At construction, ids starting with the storyboard prefix default
 * to the bundle feed type. unknownElements reads and writes the _more map.
 */
package flipboard.model

import flipboard.model.BaseFavorites
import json.Page
import com.google.gson.annotations.SerializedName as JsonName

class TocSection(remoteid: String, feedType: String? = null) : BaseFavorites(), Page {
  override var unknownElements: Map<String, Any>?
    get() = _more
    set(value) {
      _more = value
    }
  var _more: Map<String, Any>? = null

  /**
   * Fixed at -1 for every instance.
   */
  val version = -1
  var remoteid: String
  var feedType: String? = null
  var title: String? = null
    set(value) {
      // Emits only on an actual change, so setting the same title twice notifies once.
      if (field != value) {
        field = value
        sectionTitleBus.emit(this)
      }
    }
  var description: String? = null
  var image: Image? = null
    set(image) {
      field = image
    }
  var userid: String? = null
  var isFollowingAuthor: Boolean = false
  var isBlockingAuthor: Boolean = false
  var fromInvite: Boolean = false
  var fromUserId: String? = null
  var service: String? = null

  var subsections: List<TopicInfo> = emptyList()
  var excludedSubsections: List<TopicInfo> = emptyList()
  val magazines: List<FeedSectionLink> = emptyList()
  var rootTopic: TopicInfo? = null
    /**
     * Only settable inside this class.
     */
    private set
  var tag: String? = null
  var sectionTitle: String? = null
  var boardId: String? = null
  var ranking: BoardRanking? = null
  var prominenceOverrideType: String? = null

  @JsonName("private")
  var _private: Boolean = false

  /** true if this section is the "today" feed.  */
  var isTodayFeed: Boolean = false

  var imageUrl: String?
    get() = image?.image
    set(imageUrl) {
      // Builds a new Image holding only this URL and replaces whatever image was set.
      image = Image(null, null, imageUrl, null, null, null)
    }

  init {
    this.remoteid = remoteid
    // A given feed type is kept and only null is replaced. For example, remote id
    // "flipboard/packageX" with no type gets "bundle".
    this.feedType = feedType
    // storyboard sections without an explicit feed type are bundles
    if (this.feedType == null && this.remoteid.startsWith(SECTION_ID_STORYBOARD_PREFIX)) {
      this.feedType = TYPE_BUNDLE
    }
  }

  companion object {
    const val SECTION_ID_STORYBOARD_PREFIX = "flipboard/package"
    const val TYPE_BUNDLE = "bundle"
  }
}
