/*
 * Carries one URL string that ReaderWebViewClient publishes on link navigation.
 */
package flipboard.gui

class UrlEvent(val url: String)
