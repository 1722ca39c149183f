package app.ads2

import flipboard.service.FlipboardManager
import op.z_2

internal object HttpClientProvider : () -> z_2 {
    override fun invoke(): z_2 {
        return FlipboardManager.instance.syncManager.client.F()
                .apply {
                    c(ImageManager.diskCache)
                    J().add(CacheControlInterceptor())
                    a(UrlNormalizingInterceptor())
                }
                .b()
    }
}
