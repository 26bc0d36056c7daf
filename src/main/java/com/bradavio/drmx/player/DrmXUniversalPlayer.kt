package com.bradavio.drmx.player

import android.content.Context
import android.content.res.Configuration
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.media3.common.Player

/** Supplies the customer's authentication headers for an item; may return a handle that cancels the request. */
fun interface DrmXAuthenticationProvider {
    fun headers(item: DrmXPlaylistItem, done: (Result<Map<String, String>>) -> Unit): AutoCloseable?
}

/** The app's downloads; the universal player opens an item through it for offline playback. */
interface DrmXOfflineDelegate {
    fun isDownloaded(contentId: String): Boolean
    fun state(contentId: String): String?
    fun download(item: DrmXPlaylistItem)
    /** Completes with the playback of a completed download; the handle cancels a pending open. */
    fun open(item: DrmXPlaylistItem, completion: (Result<DrmXOfflinePlayback>) -> Unit): AutoCloseable?
    fun remove(item: DrmXPlaylistItem, completion: (Result<Unit>) -> Unit)
}

class DrmXUniversalPlayerView(context: Context) : FrameLayout(context) {
    val playerView = DrmXPlayerView(context).also { addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
}

/**
 * Plays the current playlist item of its view on one of two cores: online through a streaming
 * session, or offline (setOfflineMode(true)) by opening the item through the offline delegate and
 * playing it on the offline core. Offline events reach the listener set on the online core too.
 */
class DrmXUniversalPlayer @JvmOverloads constructor(
    private val view: DrmXUniversalPlayerView,
    private val endpoint: String,
    storageScope: String,
    configuration: DrmXPlayerConfiguration,
    private val authenticationProvider: DrmXAuthenticationProvider? = null,
    private val offlineMediaCore: DrmXPlayer? = null,
    private val offlineDelegate: DrmXOfflineDelegate? = null,
) : AutoCloseable {
    private val online = DrmXPlayer(view.context, licenseScopeId = storageScope)
    private var onError: ((String, String) -> Unit)? = null
    /** Identifies the pending header request or open; replacing it drops the late result. */
    private var request: Any? = null
    private var pending: AutoCloseable? = null

    /** The active core: the offline core in offline mode, else the online one. */
    val core: DrmXPlayer get() = if (offlineMode && offlineMediaCore != null) offlineMediaCore else online
    var offlineMode = false
        private set

    init {
        view.playerView.uiConfiguration = configuration.ui
        view.playerView.onPlayItem = ::play
        online.internalListener = { if (it.name == "error") onError?.invoke(it.code.orEmpty(), it.message.orEmpty()) }
        offlineMediaCore?.internalListener = online::emit
        val ended = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) view.playerView.nextIndex()?.let(view.playerView::playPlaylistItem)
            }
        }
        listOfNotNull(online, offlineMediaCore).forEach { it.getMedia3Player().addListener(ended) }
        view.playerView.attach(online)
    }

    fun setOfflineMode(offline: Boolean) {
        if (offlineMode == offline) return
        stop()
        offlineMode = offline
        view.playerView.attach(core)
    }

    fun loadPlaylist(items: List<DrmXPlaylistItem>) {
        view.playerView.setItems(items)
    }

    /** Plays the view's current item on the active core. */
    fun play() {
        val item = view.playerView.playlist.let { it.items.getOrNull(it.index) } ?: return
        cancel()
        val token = Any().also { request = it }
        if (offlineMode) {
            val delegate = offlineDelegate
            val core = offlineMediaCore
            if (delegate == null || core == null) return fail(IllegalStateException("Offline playback is not available."))
            pending = delegate.open(item) { result ->
                if (request !== token) return@open
                request = null; pending = null
                result.fold({ core.play(it) }, ::fail)
            }
            return
        }
        val player = online.getMedia3Player()
        if (online.playbackInfo?.contentId == item.contentId && player.currentMediaItem != null) {
            request = null
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            player.play()
            return
        }
        val prepare = { headers: Map<String, String> ->
            val configuration = view.resources.configuration
            val deviceClass = when {
                configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> "tv"
                configuration.smallestScreenWidthDp >= 600 -> "tablet"
                else -> "phone"
            }
            val capabilities = DrmXCapabilities.playbackCapabilities("android", view.resources.displayMetrics, BuildConfig.DRMX_SDK_VERSION)
            online.prepare(endpoint, item.contentId, capabilities, deviceClass, headers, true)
        }
        val provider = authenticationProvider ?: return prepare(emptyMap())
        pending = provider.headers(item) { result ->
            if (request !== token) return@headers
            request = null; pending = null
            result.fold(prepare, ::fail)
        }
    }

    /** Stops both cores and cancels a pending header request or open. */
    fun stop() {
        cancel()
        online.stop()
        offlineMediaCore?.stop()
    }

    override fun close() {
        stop()
        view.playerView.attach(null)
        online.close()
        offlineMediaCore?.close()
    }

    /** Gets (code, message) for session, open and playback failures. */
    fun setOnError(listener: (code: String, message: String) -> Unit) {
        onError = listener
    }

    private fun cancel() {
        request = null
        pending?.close()
        pending = null
    }

    private fun fail(error: Throwable) {
        onError?.invoke(
            (error as? PlaybackSessionException)?.code ?: "playback_unavailable",
            error.message ?: "Playback could not start.",
        )
    }
}
