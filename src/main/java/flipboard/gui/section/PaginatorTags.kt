/*
 * Shared debug logger named paginator, fetched or created when the file loads.
 */
package flipboard.gui.section

import app.ads2.DebugLogger

val paginatorTag = DebugLogger.getOrCreate("paginator")
