package app.core

/** Two values kept together, such as a label and its amount. */
data class ValuePair<A, B>(val first: A, val second: B)
