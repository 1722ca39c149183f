package app.ads2

/** The logger for magazine editing (promoting, removing and flipping items). */
internal object MagazineLog {
    val log: DebugLogger = DebugLogger.create("magazine")
}
