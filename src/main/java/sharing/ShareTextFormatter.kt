package sharing

import flipboard.model.PostItem

/** Builds the text shared for a post: its title followed by its link. */
object ShareTextFormatter {
    fun format(item: PostItem<*>): String =
        if (item.title.isBlank()) item.sourceUrl else "${item.title}\n${item.sourceUrl}"
}
