package flipboard.gui.board

import logging.DebugLogger

// Logger for the home carousel pager
val pagerKey: DebugLogger = DebugLogger.getOrCreate("home carousel pager")
