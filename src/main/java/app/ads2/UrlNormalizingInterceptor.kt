package app.ads2

import java.io.IOException
import op.d0_2
import op.w_2

/**
 * Rebuilds each request with its URL set again from the URL's string form.
 */
class UrlNormalizingInterceptor internal constructor() : w_2 {

    @Throws(IOException::class)
    override fun a(chain: w_2.a_2): d0_2 {
        val request = chain.l()
        val urlUnicode = request.k().toString()
        val normalizedRequest = request.i()
                .j(urlUnicode)
                .b()

        return chain.a(normalizedRequest)
    }
}
