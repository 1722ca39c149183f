package json

/** A JSON model object that keeps the fields it does not declare, as read from the server. */
interface Page {
    var unknownElements: Map<String, @JvmSuppressWildcards Any>?
}
