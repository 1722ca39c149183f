/*
 * Flattens a feed item's children so that all images sharing a gallery name are gathered into one
 * "album" item, placed where the first of them stood. It also points video children at their h264
 * URL when the parent has no customizer video URL. getGalleryName supplies the key for both the
 * grouping and the album filter.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.model.FeedItemCustomizer

fun getGalleryName(item: FeedItem): String? {
    val renderHints = item.customizer?.customizations?.itemRenderHints
    return renderHints?.galleryId ?: renderHints?.galleryTitle
}

fun groupGalleries(item: FeedItem) {
    val flat = ArrayList<FeedItem>()
    val names = ArrayList<String?>()

    item.items?.let { items ->
        for (content in items) {
            val name = getGalleryName(content)
            // Only non-null names are ever added to names, so unnamed items always pass this
            // check. A later item whose name already has an album, image or not, is left out of
            // the result.
            if (!names.contains(name)) {
                // treat the first image with a matching name into an album
                if (content.isImage && name != null) {
                    val album = FeedItem("album")
                    album.adHolder = item.adHolder
                    album.items = items.filter { it.isImage && getGalleryName(it) == name }.toMutableList()
                    album.items?.let {items ->
                        for (article in items) {
                            // These are the same objects as in items, so trimming galleryLayout to
                            // the single box at galleryLayoutBoxIndex changes the originals. For
                            // example, three boxes with index 1 keep only the second.
                            article.customizer?.customizations?.itemRenderHints?.let { renderHints ->
                                renderHints.galleryLayout = renderHints.galleryLayout?.filterIndexed { index, _ ->
                                    index == renderHints.galleryLayoutBoxIndex
                                }
                            }
                            article.adHolder = item.adHolder
                        }
                    }
                    names.add(name)
                    flat.add(album)
                } else {
                    flat.add(content)
                }
            }

            if (content.isVideo && item.customizerVideoUrl == null) {
                if (content.customizer == null) {
                    content.customizer = FeedItemCustomizer(content.h264URL, null, null)
                } else {
                    content.customizer?.let { customizer ->
                        customizer.url = content.h264URL
                    }
                }
            }
        }
    }

    // When item.items is null, it still ends up as an empty list.
    item.items = flat
}
