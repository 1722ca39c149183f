package settings

/** Choice items shown by the dialogs of [DialogTestFragment] */
internal object SampleOptions {
    /**
     * These are literal strings rather than string resources, so they are not translated.
     */
    val options = arrayOf("First option", "Second option, a little longer", "Third option")
}
