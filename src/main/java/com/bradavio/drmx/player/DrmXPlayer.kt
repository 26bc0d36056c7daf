package com.bradavio.drmx.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource

/** An event of a DrmXPlayer: "play" (playback starts), "stop" or "error" (with code and message). */
data class DrmXPlayerEvent(val name: String, val code: String? = null, val message: String? = null)

/**
 * One ExoPlayer core. Online, prepare creates a streaming session with the customer backend and
 * plays its DASH manifest; offline, play(DrmXOfflinePlayback) plays a download through the media
 * source factory the core was made with. Everything runs on the main thread.
 */
class DrmXPlayer @JvmOverloads constructor(
    context: Context,
    mediaSourceFactory: MediaSource.Factory = DefaultMediaSourceFactory(context),
    private val licenseScopeId: String = "default",
) {
    private val handler = Handler(Looper.getMainLooper())
    private val player = ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).build()
    private var listener: ((DrmXPlayerEvent) -> Unit)? = null
    /** The universal player's hook; it sees every event after the app's listener. */
    internal var internalListener: ((DrmXPlayerEvent) -> Unit)? = null
    /**
     * The client of the current prepare, one per session: a result reaching a client that is no
     * longer current is stale, and its session is released at once.
     */
    private var client: PlaybackSessionClient? = null
    /** "play" is sent once per prepared item. */
    private var started = false

    /** The streaming session being played; null offline and after stop. */
    var playbackInfo: PlaybackSession? = null
        private set

    /** Polls the session while it has a heartbeat; an inactive session stops playback with an error. */
    private val heartbeat = object : Runnable {
        override fun run() {
            val current = client ?: return
            current.checkActive(playbackInfo ?: return) { result ->
                if (client !== current) return@checkActive
                if (result.getOrNull() == false) {
                    fail(PlaybackSessionException("session_inactive", "This online session is no longer active."))
                } else handler.postDelayed(this, HEARTBEAT_MILLIS)
            }
        }
    }

    init {
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying && !started) {
                    started = true
                    emit(DrmXPlayerEvent("play"))
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w("DrmXPlayer", "Playback failed in scope $licenseScopeId", error)
                fail(PlaybackSessionException("playback_failed", "Playback failed (${error.errorCodeName}).", cause = error))
            }
        })
    }

    fun getMedia3Player(): ExoPlayer = player

    fun setOnEvent(listener: ((DrmXPlayerEvent) -> Unit)?) {
        this.listener = listener
    }

    /**
     * Creates the streaming session (capabilities checked and constrained first) and plays its
     * manifest with the session's license URL and authorization, video capped at the session's
     * maximum height. Failures arrive as "error" events.
     */
    fun prepare(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        deviceClass: String?,
        headers: Map<String, String>,
        playWhenReady: Boolean,
    ) {
        teardown()
        DrmXCapabilities.unavailableError(DrmXDrmSystem.fromCapabilities(capabilities))?.let { return fail(it) }
        val current = PlaybackSessionClient().also { client = it }
        try {
            current.createStreamingSession(
                endpoint, contentId, DrmXCapabilities.constrain(capabilities), "vod", headers, deviceClass,
            ) { result ->
                if (client !== current) {
                    result.onSuccess { current.release(it) }
                    current.close()
                    return@createStreamingSession
                }
                result.fold({ session -> play(session, playWhenReady) }, ::fail)
            }
        } catch (error: Exception) {
            fail(error)
        }
    }

    private fun play(session: PlaybackSession, playWhenReady: Boolean) {
        playbackInfo = session
        val authorization = session.drm.authorization
        val drm = MediaItem.DrmConfiguration.Builder(DrmXDrmSystem.fromName(session.drmSystem).uuid)
            .setLicenseUri(session.drm.licenseServerUrl)
            .setForceDefaultLicenseUri(true)
            .setLicenseRequestHeaders(mapOf(
                authorization.headerName to "${authorization.scheme} ${authorization.value}",
                "X-DRMX-Device-SDK" to "1",
            ))
            .build()
        start(
            MediaItem.Builder().setMediaId(session.contentId).setUri(session.manifestUrl)
                .setMimeType(MimeTypes.APPLICATION_MPD).setDrmConfiguration(drm).build(),
            session.maximumHeight,
            playWhenReady,
        )
        if (session.heartbeat != null) handler.postDelayed(heartbeat, HEARTBEAT_MILLIS)
    }

    /** Plays a download, its video capped at the downloaded height or else the license's. */
    internal fun play(playback: DrmXOfflinePlayback) {
        teardown()
        start(playback.mediaItem, playback.selectedHeight ?: playback.info.maximumHeight, true)
    }

    private fun start(item: MediaItem, maximumHeight: Int, playWhenReady: Boolean) {
        started = false
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setMaxVideoSize(Int.MAX_VALUE, maximumHeight).build()
        player.setMediaItem(item)
        player.prepare()
        player.playWhenReady = playWhenReady
    }

    /** Stops playback, releases the session and sends "stop" when something was loaded. */
    internal fun stop() {
        val active = client != null || player.currentMediaItem != null
        teardown()
        if (active) emit(DrmXPlayerEvent("stop"))
    }

    /** Stops playback and frees its DRM session, then runs action on the main thread. */
    fun stopForOfflineLicenseOperation(action: () -> Unit) {
        stop()
        handler.post(action)
    }

    internal fun close() {
        teardown()
        player.release()
    }

    private fun fail(error: Throwable) {
        teardown()
        emit(DrmXPlayerEvent(
            "error",
            (error as? PlaybackSessionException)?.code ?: "playback_session_unavailable",
            error.message ?: "Playback could not start.",
        ))
    }

    /**
     * Ends the current item without an event. A created session is released (the release still
     * goes out after close); a session still being created is released when it arrives.
     */
    private fun teardown() {
        handler.removeCallbacks(heartbeat)
        player.stop()
        player.clearMediaItems()
        val session = playbackInfo
        playbackInfo = null
        client?.let { current ->
            if (session != null) {
                current.release(session)
                current.close()
            }
        }
        client = null
    }

    internal fun emit(event: DrmXPlayerEvent) {
        listener?.invoke(event)
        internalListener?.invoke(event)
    }

    private companion object {
        const val HEARTBEAT_MILLIS = 30_000L
    }
}
