package app.community

import app.ads2.DebugLogger

/** Debug logger for the follow-discovery recommendations. */
val followDiscoveryLog: DebugLogger = DebugLogger.getOrCreate("follow discovery")
