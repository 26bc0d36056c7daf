package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

/**
 * Loads posters off the main thread and delivers each to its callback on the main thread. A
 * newer load for the same image view, or clear, drops the pending one.
 */
class DrmXPreviewImages {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = WeakHashMap<ImageView, Any>()

    fun load(url: String?, imageView: ImageView, callback: (Bitmap?) -> Unit) {
        val token = Any()
        pending[imageView] = token
        if (url.isNullOrBlank()) {
            pending.remove(imageView)
            callback(null)
            return
        }
        executor.execute {
            val bitmap = runCatching {
                URL(url).openConnection().run {
                    connectTimeout = 5_000; readTimeout = 5_000
                    getInputStream().use(BitmapFactory::decodeStream)
                }
            }.getOrNull()
            handler.post {
                if (pending[imageView] === token) {
                    pending.remove(imageView)
                    callback(bitmap)
                }
            }
        }
    }

    fun clear() {
        pending.clear()
    }

    private companion object {
        /** Shared by all panels; a daemon thread, so it never keeps the process alive. */
        val executor = Executors.newSingleThreadExecutor { Thread(it, "drmx-preview").apply { isDaemon = true } }
    }
}
