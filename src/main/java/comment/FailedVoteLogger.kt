/*
 * Callable that logs a warning with the comment id for a failed vote, but only when the main
 * logger is enabled.
 */
package comment

import android.util.Log
import app.ads2.FlipLog
import flipboard.model.Commentary

class FailedVoteLogger(private val commentary: Commentary) : () -> Unit{
    override fun invoke() {
        if (FlipLog.mainLogger.isEnabled()) {
            Log.w(FlipLog.getLogTag(), "failed to vote on comment " + commentary.id)
        }
    }
}
