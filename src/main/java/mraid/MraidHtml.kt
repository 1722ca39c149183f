package mraid

import android.content.Context

/** Prepares ad markup for the MRAID web view: the mraid.js bridge must run before the ad's own scripts. */
object MraidHtml {
    private val headTag = Regex("<head[^>]*>", RegexOption.IGNORE_CASE)
    private val htmlTag = Regex("<html[^>]*>", RegexOption.IGNORE_CASE)

    fun wrap(html: String, context: Context): String {
        val script = "<script type=\"text/javascript\">${MraidScriptLoader.loadMraidScript(context)}</script>"
        headTag.find(html)?.let { return html.replaceRange(it.range.last + 1, it.range.last + 1, script) }
        htmlTag.find(html)?.let { return html.replaceRange(it.range.last + 1, it.range.last + 1, "<head>$script</head>") }
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">$script</head>" +
            "<body style=\"margin:0;padding:0\">$html</body></html>"
    }
}
