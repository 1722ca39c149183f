/*
 * Rewrites every outgoing request to carry user and device identity. It adds userid when the URL
 * lacks one, plus a fresh jobid, udid and tuuid as query parameters. A literal {uid} path segment
 * is replaced with the userid query value or the current user's uid. When server tracing is on and
 * udid is set, a tracing header pairing udid and jobid is added before the request proceeds.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response
import settings.InternalToolsFragment

internal class ParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        var uid = url.queryParameter("userid")

        // One new job id per request ties the query parameter and the tracing header together.
        val jobid = FlipboardManager.instance.syncManager.newJobId()

        val urlBuilder = url.newBuilder()
        val currentUserId = FlipboardManager.instance.currentUser.uid

        if (uid == null) {
            urlBuilder.addQueryParameter("userid", currentUserId)
        }
        urlBuilder.addQueryParameter("jobid", jobid)
        urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
        urlBuilder.addQueryParameter("tuuid", FlipboardManager.instance.tuuid)
        if (url.pathSegments.indexOf("{uid}") > 0) {
            if (uid == null) {
                uid = currentUserId
            }
            val index = url.pathSegments.indexOf("{uid}")
            urlBuilder.setPathSegment(index, uid ?: currentUserId)
        }

        val builder = chain.request().newBuilder()
            .url(urlBuilder.build())

        var udid = FlipboardManager.instance.udid
        if (udid != null) {
            if (InternalToolsFragment.isServerTracingEnabled()) {
                builder.addHeader("jaeger-debug-id", udid + "-" + jobid)
            }
        }

        return chain.proceed(builder.build())
    }
}
