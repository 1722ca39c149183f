package serialization

import java.io.Serializable

/** Base class of model objects that can be written with Java serialization. */
abstract class JavaSerializable : Serializable
