package json

import java.io.Closeable

/** A series of JSON values read one at a time from a stream. */
interface JsonStream<T> : Iterator<T>, Closeable
