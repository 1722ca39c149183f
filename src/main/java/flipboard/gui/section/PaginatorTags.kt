package flipboard.gui.section

import common.DebugLogger

val paginatorTag = DebugLogger.getOrCreate("paginator")
