/*
 * Adapts a Picasso load callback to an RxJava emitter: success emits the image view and then
 * completes, while failure forwards the exception as the stream's error.
 */
package app.ads2

import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import io.reactivex.rxjava3.core.Emitter

class ImageLoadCallback internal constructor(private val emitter: Emitter<View>, private val imageView: ImageView) : Callback {
    override fun onSuccess() {
        emitter.onNext(imageView)
        emitter.onComplete()
    }

    override fun onError(e: Exception) {
        emitter.onError(e)
    }
}
