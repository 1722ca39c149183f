/*
 * Handles the result of an install referrer connection opened by InstallReferrerTracker. Only an
 * OK response is acted on. The referrer is read and forwarded to the tracker when it is not blank,
 * the read flag is set so later starts skip the lookup, and the connection is ended. Other
 * response codes leave the flag unset and the connection open.
 */
package flipboard.service

import androidx.core.content.edit
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.concurrent.TimeUnit

/**
 * An [InstallReferrerStateListener] that forwards the install referrer
 * once the client has connected.
 */
class InstallReferrerListener internal constructor(private val client: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // Connection established.
                InstallReferrerTracker.logger.d { "InstallReferrer connected" }
                val response = client.installReferrer
                val startTime = response.installBeginTimestampSeconds
                val queryString = response.installReferrer
                if (!queryString.isNullOrBlank())
                    with(InstallReferrerTracker) {
                        // The client reports the install begin time in seconds, while the
                        // tracker's one-hour window compares milliseconds.
                        queryString.forwardReferrer(start = TimeUnit.SECONDS.toMillis(startTime))
                    }
                GlobalPrefs.getGlobalNoBackupSharedPrefs()
                        .edit {
                            putBoolean(InstallReferrerTracker.PREFERENCE_NAME, true)
                        }
                client.endConnection()
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
