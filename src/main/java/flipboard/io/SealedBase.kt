package flipboard.io

/**
 * Sealed base class that declares no subclasses.
 */
sealed class SealedBase
