package flipboard.io

import op.m_2
import op.n_2
import op.v_2

class FlipboardCookieJar : n_2 {

    var cookies: List<m_2> = emptyList()
        private set

    private fun isFlipboardHost(url: v_2) = url.i() == "live.example" || url.i() == "preview.example"

    override fun a(url: v_2, cookies: List<m_2>) {
        if (isFlipboardHost(url)) {
            this.cookies = cookies
        }
    }

    override fun b(url: v_2): List<m_2> {
        return if (isFlipboardHost(url)) cookies else emptyList()
    }
}
