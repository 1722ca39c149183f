package flipboard.gui.board

import app.ads2.DebugLogger

// Logger for the home carousel pager
val pagerKey: DebugLogger = DebugLogger.getOrCreate("home carousel pager")
