package flipboard.model.flapresponse

import flipboard.model.Commentary

/** Response listing the contributors of a magazine. */
class ContributorsResponse : FlipboardBaseResponse() {
    var contributors: MutableList<Commentary> = ArrayList()
    var pageKey: String? = null
}
