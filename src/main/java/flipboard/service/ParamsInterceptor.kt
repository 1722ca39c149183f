package flipboard.service

import op.Interceptor
import op.Response
import settings.InternalToolsFragment

internal class ParamsInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
        var uid = url.queryParameter("userid")

        val jobid = FlipboardManager.instance.syncManager.jobId()

        val urlBuilder = url.newBuilder()
        val currentUserId = FlipboardManager.instance.currentUser.uid

        if (uid == null) {
            urlBuilder.c("userid", currentUserId)
        }
        urlBuilder.c("jobid", jobid)
        urlBuilder.c("udid", FlipboardManager.instance.udid)
        urlBuilder.c("tuuid", FlipboardManager.instance.tuuid)
        if (url.n().indexOf("{uid}") > 0) {
            if (uid == null) {
                uid = currentUserId
            }
            val index = url.n().indexOf("{uid}")
            urlBuilder.A(index, uid)
        }

        val builder = chain.request().newBuilder()
            .url(urlBuilder.build())

        var udid = FlipboardManager.instance.udid
        if (udid != null) {
            if (InternalToolsFragment.isJaegerDebugEnabled()) {
                builder.a("jaeger-debug-id", udid + "-" + jobid)
            }
        }

        return chain.proceed(builder.build())
    }
}
