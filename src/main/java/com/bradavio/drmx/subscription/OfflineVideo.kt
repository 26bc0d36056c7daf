/*
 * Downloads one DRM-protected video for offline viewing and tracks its license. A Media3
 * DownloadManager writes into a per-scope cache, and DrmXOfflineManager keeps the offline
 * licenses. download obtains a license first, then either restarts an existing transfer or picks
 * tracks with a DownloadHelper and queues a new request. open checks the license before building
 * playback from a completed transfer, and remove deletes the media before the license. The flags
 * preparing, removing and licenseBusy, together with the operation counter, keep these calls from
 * overlapping, while a main-thread poll retries stalled transfers until close.
 */
package com.bradavio.drmx.subscription

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.drm.KeysExpiredException
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bradavio.drmx.player.DrmXDownloadSelection
import com.bradavio.drmx.player.DrmXOfflineDelegate
import com.bradavio.drmx.player.DrmXOfflineLicenseCallback
import com.bradavio.drmx.player.DrmXOfflineLicenseInfo
import com.bradavio.drmx.player.DrmXOfflineLicenseState
import com.bradavio.drmx.player.DrmXOfflineManager
import com.bradavio.drmx.player.DrmXOfflinePlayback
import com.bradavio.drmx.player.DrmXPlayer
import com.bradavio.drmx.player.DrmXPlaylistItem
import com.bradavio.drmx.player.PlaybackSessionException
import com.bradavio.drmx.player.WidevineCapabilities
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/**
 * scope namespaces the index table, cache directory and license storage, and id is the content
 * that hasTransfer and the poll watch. authorization returns request headers, and an empty map is
 * treated as not signed in.
 */
class OfflineVideo(
    private val context: Context,
    scope: String,
    private val endpoint: String,
    private val id: String,
    private val authorization: () -> Map<String, String>,
): DrmXOfflineDelegate, AutoCloseable {
    /**
     * One database backs both the download index and the cache index.
     */
    private val database = StandaloneDatabaseProvider(context)
    /**
     * The scope becomes part of the index table name, so dots are replaced, e.g. "a.b" becomes
     * "a_b".
     */
    private val index = DefaultDownloadIndex(database, scope.replace(".", "_"))
    /**
     * Used as upstream by the downloader and by DownloadHelper in prepareTracks: 10 s to connect,
     * 20 s per read.
     */
    private val http = DefaultHttpDataSource.Factory().setConnectTimeoutMs(10_000).setReadTimeoutMs(20_000)
    /**
     * NoOpCacheEvictor never evicts, so downloaded media stays on disk until remove deletes its
     * download.
     */
    private val cache = SimpleCache(File(context.filesDir, "downloads/$scope"), NoOpCacheEvictor(), database)
    /**
     * Downloader work runs on these two threads, which close shuts down.
     */
    private val executor = Executors.newFixedThreadPool(2)
    /**
     * The manager starts paused, so stored transfers do not run until a download call reaches
     * resumeDownloads. Only one transfer runs at a time.
     */
    private val downloads = DownloadManager(
        context,
        index,
        DefaultDownloaderFactory(CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(http), executor),
    ).apply { setMaxParallelDownloads(1); setMinRetryCount(3); pauseDownloads() }
    /**
     * Licenses are stored under the same scope as the media.
     */
    private val licenses = DrmXOfflineManager(context, storageNamespace = scope)
    /**
     * Computed once, on the first license request or track selection that needs it.
     */
    private val capabilities by lazy {
        WidevineCapabilities.playbackCapabilities(
            "android",
            context.resources.displayMetrics,
            "1.0",
            1_080,
        )
    }
    /**
     * The poll runs on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The helper being prepared. Callbacks compare identity against it, so a helper that remove or
     * close released, or that a later download replaced, is ignored.
     */
    private var helper: DownloadHelper? = null
    /**
     * Bumped by each download and remove. License callbacks capture the value and act only if it
     * is unchanged.
     */
    private var operation = 0
    /**
     * True from the start of a download's license request until tracks are queued or the attempt
     * fails.
     */
    private var preparing = false
    private var removing = false
    /**
     * Set only when this instance starts or resumes a transfer. While false, state reports an
     * active transfer as interrupted and the poll does not retry.
     */
    private var transferAuthorized = false
    private var closed = false
    /**
     * Time of the last byte change or retry, which the poll measures stalls against.
     */
    private var lastProgress = SystemClock.elapsedRealtime()
    /**
     * -1 means the poll saw no transfer.
     */
    private var bytes = -1L
    /**
     * Poll retries since the last download call, capped at 2.
     */
    private var retries = 0
    /**
     * Status text returned by state when no transfer exists.
     */
    private var message: String? = null
    var licenseMessage = "License is checked before offline playback."
        private set
    /**
     * Default choice: height 1080 and null audio, meaning the first supported audio track.
     */
    private var selection = MovieDownloadSelection(1_080, null)
    var renewing = false
        private set
    /**
     * True while a license check or renewal runs; download, open, remove and renew refuse to start
     * meanwhile.
     */
    var licenseBusy = false
        private set
    /**
     * Set only for download's license request, so removeLicense knows to hand off to that
     * callback.
     */
    private var licenseRequestInFlight = false
    /**
     * The completion of a remove that waits for the in-flight license request.
     */
    private var removal: ((Result<Unit>) -> Unit)? = null
    var onLicenseChanged: (() -> Unit)? = null
    /**
     * Receives an error code, which is empty unless the error is a PlaybackSessionException, and a
     * message.
     */
    var onFailure: ((String, String) -> Unit)? = null
    /**
     * Called by open before the license check; if it throws, open fails with that error.
     */
    var beforePlayback: (() -> Unit)? = null
    /**
     * transfer needs a stored license, so this is false when the license is gone even if media
     * remains.
     */
    fun hasTransfer() = transfer(id) != null

    /**
     * With no stored license, or while closed or busy, completion runs at once without a check.
     * Once closed, a pending check returns early without calling completion.
     */
    fun checkStoredLicense(completion: () -> Unit = {}) {
        if (closed || licenseBusy || licenses.getStoredLicense(id) == null) {
            completion()
            return
        }
        licenseBusy = true
        try {
            licenses.checkLicense(id, object: DrmXOfflineLicenseCallback {
                override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                    if (closed) return
                    licenseBusy = false
                    // On failure, an expiry anywhere in the cause chain picks the expired text.
                    result.fold(this@OfflineVideo::describeLicense) {
                        licenseMessage = if (it.isExpired()) "License expired. Connect, sign in, and renew to keep watching."
                        else "Connect and renew the offline license."
                    }
                    onLicenseChanged?.invoke()
                    completion()
                }
            })
        } catch (_: Exception) {
            // checkLicense threw before it could call back, so the busy flag is cleared here.
            licenseBusy = false
            licenseMessage = "Connect and renew the offline license."
            completion()
        }
    }

    /**
     * Walks the cause chain, so an IOException wrapping a KeysExpiredException counts as expired.
     */
    private fun Throwable.isExpired() =
        generateSequence(this) { it.cause }.any { it is KeysExpiredException }

    private fun describeLicense(info: DrmXOfflineLicenseInfo) {
        // The smaller of the two remaining durations, ignoring nulls, e.g. 7200 and 5400 give
        // 5400.
        val remaining = listOfNotNull(
            info.licenseDurationRemainingSeconds,
            info.playbackDurationRemainingSeconds,
        ).minOrNull()
        // Whole hours from 3600 s up, e.g. 5400 gives "1h"; otherwise minutes with a floor of one,
        // so 90 or 30 both give "1m". With both durations null no time is shown.
        licenseMessage = if (info.state == DrmXOfflineLicenseState.EXPIRED || remaining != null && remaining <= 0L) {
            "License expired. Connect, sign in, and renew to keep watching."
        } else if (remaining == null) {
            "Offline license saved. Validity is enforced by Widevine."
        } else {
            "Offline license remaining · ${remaining.takeIf { it >= 3_600 }?.let { "${it / 3_600}h" } ?: "${(remaining / 60).coerceAtLeast(1)}m"}"
        }
    }

    /**
     * When closed, busy, preparing or removing it returns without calling completion. Missing
     * headers fail at once.
     */
    fun renew(completion: (Result<Unit>) -> Unit) {
        if (closed || licenseBusy || preparing || removing) {
            return
        }
        val headers = authorization()
        if (headers.isEmpty()) {
            completion(Result.failure(IllegalStateException("Connect and sign in to renew this download.")))
            return
        }
        licenseBusy = true
        renewing = true
        licenseMessage = "Renewing offline license…"
        onLicenseChanged?.invoke()
        try {
            // force requests a new license even though one is already stored.
            licenses.prepareLicense(endpoint, id, capabilities, headers, force = true, callback = object : DrmXOfflineLicenseCallback {
                override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                    if (closed) return
                    licenseBusy = false
                    renewing = false
                    result.fold(this@OfflineVideo::describeLicense) {
                        licenseMessage = "Renewal failed. Your downloaded video is still saved."
                    }
                    onLicenseChanged?.invoke()
                    // Only success or failure is passed on; the license info is dropped.
                    completion(result.map {})
                }
            })
        } catch (error: Exception) {
            licenseBusy = false
            renewing = false
            completion(Result.failure(error))
        }
    }

    /**
     * Pauses every transfer in the manager. The message shows only when no transfer exists, and
     * state reports existing ones as interrupted because transferAuthorized is false.
     */
    fun pauseDownload() {
        transferAuthorized = false
        downloads.pauseDownloads()
        message = "Download paused · Retry"
    }

    /**
     * The player reads only from the cache: with no upstream, data that is not cached cannot be
     * fetched, and with no write sink nothing is cached during playback.
     */
    fun mediaCore(scope: String) = DrmXPlayer(
        context,
        mediaSourceFactory = DefaultMediaSourceFactory(
            CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(null)
                .setCacheWriteDataSinkFactory(null),
        ),
        licenseScopeId = scope,
    )

    /**
     * Downloads are stored under the stored license's offline license id, so without a license no
     * transfer is found. Live manager state is preferred, and the index is a fallback whose errors
     * yield null.
     */
    private fun transfer(contentId: String): Download? {
        val offlineLicenseId = licenses.getStoredLicense(contentId)?.offlineLicenseId ?: return null
        return downloads.currentDownloads.firstOrNull { it.request.id == offlineLicenseId }
            ?: runCatching { index.getDownload(offlineLicenseId) }.getOrNull()
    }

    override fun isDownloaded(contentId: String) = transfer(contentId)?.state == Download.STATE_COMPLETED

    /**
     * Removal and preparation take precedence over the transfer's own state. Without a transfer
     * the last message is shown, which may be null.
     */
    override fun state(contentId: String): String? {
        if (removing) return "Removing download"
        if (preparing) return "Preparing download"
        val transfer = transfer(contentId) ?: return message
        // percentDownloaded is -1 when unknown, which the clamp shows as 0%.
        return when (transfer.state) {
            Download.STATE_COMPLETED -> "Downloaded"
            Download.STATE_REMOVING -> "Removing download"
            Download.STATE_STOPPED, Download.STATE_FAILED -> "Download interrupted · Retry"
            else -> if (!transferAuthorized) "Download interrupted · Retry" else "Downloading ${transfer.percentDownloaded.toInt().coerceIn(0, 100)}%"
        }
    }

    /**
     * Returns silently when closed, busy or already downloaded. Otherwise it obtains a license,
     * then resumes the existing transfer or prepares tracks for a new one.
     */
    override fun download(item: DrmXPlaylistItem) {
        if (closed || preparing || licenseBusy || removing || isDownloaded(item.contentId)) {
            return
        }
        val headers = authorization()
        if (headers.isEmpty()) {
            message = "Sign in online to download"
            return
        }
        // Reset before the request, so a new attempt starts with no status text and a fresh retry
        // budget.
        preparing = true
        message = null
        retries = 0
        licenseRequestInFlight = true
        // remove or a later download changes operation, making this callback stale.
        val current = ++operation
        val ready = object: DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                licenseRequestInFlight = false
                // A remove that began while this license request was in flight leaves the license
                // to this callback, which finishes it: it deletes any license just stored, clears
                // removing and invokes the remove's completion, if the remove is waiting.
                if (removing && current != operation) {
                    // If remove has not reached removeLicense yet, nobody is waiting, so a no-op
                    // completion is used.
                    val done = removal ?: {}
                    removal = null
                    removeLicense(item, done)
                    return
                }
                // A stale or closed result is dropped without touching any state.
                if (closed || current != operation) {
                    return
                }
                // On failure the callback reports the error and returns from complete.
                val info = result.getOrElse { cause -> return failure(cause) }
                describeLicense(info)
                // The transfer keeps its earlier stream keys and height data, so no track
                // selection is needed.
                val existing = transfer(item.contentId)
                if (existing != null) {
                    preparing = false
                    transferAuthorized = true
                    downloads.resumeDownloads()
                    // Reset so the time the transfer sat idle is not counted as a stall.
                    lastProgress = SystemClock.elapsedRealtime()
                    // STOP_REASON_NONE clears any stop reason, including the one the poll sets, so
                    // the transfer can run again.
                    downloads.addDownload(
                        licenses.createDownloadRequest(item.contentId, existing.request.streamKeys, existing.request.data),
                        Download.STOP_REASON_NONE,
                    )
                } else prepareTracks(info)
            }
        }
        try {
            // A new license is acquired only when none is stored; otherwise the stored one is
            // prepared without forcing renewal.
            if (licenses.getStoredLicense(item.contentId) == null) {
                licenses.acquireLicense(endpoint, item.contentId, capabilities, headers, ready)
            } else {
                licenses.prepareLicense(endpoint, item.contentId, capabilities, headers, callback = ready)
            }
        } catch (error: Exception) {
            // The request threw before it could call back, so no remove should wait on it.
            licenseRequestInFlight = false
            failure(error)
        }
    }

    /**
     * The choice persists for later download calls as well.
     */
    fun download(item: DrmXPlaylistItem, choice: MovieDownloadSelection) {
        selection = choice
        download(item)
    }

    /**
     * Clears preparing so the user can retry; the onFailure text and the status text use different
     * fallbacks.
     */
    private fun failure(error: Throwable) {
        onFailure?.invoke((error as? PlaybackSessionException)?.code.orEmpty(), error.message ?: "Download could not start. Try again.")
        preparing = false
        message = error.message ?: "Download could not start · Retry"
    }

    /**
     * For each period it selects one video track, one audio track and every supported text track.
     * The lowest selected video height across periods is stored as the request data, e.g. 720 and
     * 1080 store "720", which open later parses back.
     */
    private fun prepareTracks(license: DrmXOfflineLicenseInfo) {
        val parameters = TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT
        try {
            val media = licenses.createPlayback(license.contentId).mediaItem
            val pending = DownloadHelper.forMediaItem(
                media,
                parameters,
                DefaultRenderersFactory(context),
                http,
            )
            // Set before prepare so onPrepared can check that this helper is still current.
            helper = pending
            pending.prepare(object: DownloadHelper.Callback {
                override fun onPrepared(preparedHelper: DownloadHelper) {
                    // A remove, close or newer helper makes this result stale.
                    if (closed || removing || helper !== preparedHelper) {
                        return
                    }
                    try {
                        // 0 means no period has been seen yet.
                        var selectedHeight = 0
                        for (period in 0 until preparedHelper.periodCount) {
                            val tracks = preparedHelper.getTracks(period)
                            // The target height is the lower of the user's choice and the license
                            // maximum, e.g. 1080 and 720 give 720. A period with no acceptable
                            // video fails the whole download.
                            val video = DrmXDownloadSelection.video(
                                tracks,
                                capabilities.widevineSecurityLevel,
                                license.maximumHeight,
                                license.allowedTrackTypes,
                                minOf(selection.height, license.maximumHeight),
                            ) ?: throw IllegalArgumentException("Required value was null.")
                            // The override's first track gives the height that is recorded.
                            val selectedVideo = video.mediaTrackGroup.getFormat(video.trackIndices.first()).height
                            selectedHeight = if (selectedHeight == 0) selectedVideo else minOf(selectedHeight, selectedVideo)
                            // Each addTrackSelection call adds one override with the other types
                            // disabled, so it contributes only its own type.
                            preparedHelper.clearTrackSelections(period)
                            preparedHelper.addTrackSelection(
                                period,
                                parameters.buildUpon()
                                    .setOverrideForType(video)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                    .build(),
                            )
                            // Supported audio tracks as (group, index) pairs. A null audioId takes
                            // the first pair, or none if there are none, while an id that matches
                            // nothing fails the download.
                            val audio = tracks.groups
                                .filter { it.type == C.TRACK_TYPE_AUDIO }
                                .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
                                .let { tracks ->
                                    if (selection.audioId == null) tracks.firstOrNull()
                                    else tracks.firstOrNull { it.first.getTrackFormat(it.second).id == selection.audioId }
                                        ?: throw IllegalStateException("The selected audio track is unavailable. Choose again.")
                                }
                            if (audio != null) {
                                preparedHelper.addTrackSelection(
                                    period,
                                    parameters.buildUpon()
                                        .setOverrideForType(TrackSelectionOverride(audio.first.mediaTrackGroup, audio.second))
                                        .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                        .build(),
                                )
                            }
                            // Every supported text track is added, one selection each.
                            tracks.groups.filter { it.type == C.TRACK_TYPE_TEXT }.forEach { group ->
                                (0 until group.length).filter(group::isTrackSupported).forEach { index ->
                                    preparedHelper.addTrackSelection(
                                        period,
                                        parameters.buildUpon()
                                            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
                                            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                            .build(),
                                    )
                                }
                            }
                        }
                        // Only the stream keys are taken from this request; the queued request is
                        // built by the license manager.
                        val request = preparedHelper.getDownloadRequest(license.offlineLicenseId, byteArrayOf())
                        if (request.streamKeys.isEmpty()) {
                            throw IllegalArgumentException("No downloadable tracks matched the offline policy.")
                        }
                        downloads.addDownload(
                            licenses.createDownloadRequest(
                                license.contentId,
                                request.streamKeys,
                                selectedHeight.toString().toByteArray(),
                            ),
                        )
                        // Resumed after adding, since the manager may still be paused from
                        // construction or pauseDownload.
                        downloads.resumeDownloads()
                        transferAuthorized = true
                        lastProgress = SystemClock.elapsedRealtime()
                    } catch (error: Exception) {
                        failure(error)
                    } finally {
                        // Runs on success and failure, so the helper is always released and
                        // preparation always ends.
                        preparing = false
                        helper = null
                        preparedHelper.release()
                    }
                }

                override fun onPrepareError(preparedHelper: DownloadHelper, error: IOException) {
                    // Errors from a helper that is no longer current are ignored.
                    if (helper === preparedHelper) {
                        helper = null
                        preparedHelper.release()
                        failure(error)
                    }
                }
            })
        } catch (error: Exception) {
            // Catches synchronous errors, such as createPlayback or DownloadHelper creation
            // throwing.
            failure(error)
        }
    }

    /**
     * Early failures are reported through completion and return null. Otherwise the returned
     * handle stops a later completion call but not the license check itself.
     */
    override fun open(
        item: DrmXPlaylistItem,
        completion: (Result<DrmXOfflinePlayback>) -> Unit,
    ): AutoCloseable? {
        if (closed || removing || preparing || licenseBusy) {
            // completion returns Unit, and let turns that into the null return value.
            return completion(Result.failure(IllegalStateException("Wait for the download or license operation to finish."))).let { null }
        }
        if (licenses.getStoredLicense(item.contentId) == null) {
            return completion(Result.failure(IllegalStateException("Download this video before playing offline."))).let { null }
        }
        try {
            beforePlayback?.invoke()
        } catch (error: Exception) {
            return completion(Result.failure(error)).let { null }
        }

        var cancelled = false
        licenses.checkLicense(item.contentId, object: DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                // The expiry text is updated even when the caller has cancelled.
                result.onFailure { if (it.isExpired()) {
                    licenseMessage = "License expired. Connect, sign in, and renew to keep watching."
                    onLicenseChanged?.invoke()
                } }
                if (cancelled || closed) {
                    return
                }
                completion(
                    result.mapCatching { info ->
                        describeLicense(info)
                        onLicenseChanged?.invoke()
                        // A check that succeeds still fails playback when it reports EXPIRED.
                        if (info.state == DrmXOfflineLicenseState.EXPIRED) {
                            throw IllegalArgumentException("License expired. Connect, sign in, and renew to keep watching.")
                        }
                        val transfer = transfer(item.contentId)
                            ?.takeIf { it.state == Download.STATE_COMPLETED }
                            ?: throw IllegalArgumentException("There is no completed download.")
                        // The stored height bytes are parsed back, e.g. "720" gives 720, and
                        // unparsable data gives null.
                        licenses.createPlayback(
                            item.contentId,
                            streamKeys = transfer.request.streamKeys,
                            selectedHeight = String(transfer.request.data).toIntOrNull(),
                        )
                    },
                )
            }
        })
        return AutoCloseable { cancelled = true }
    }

    /**
     * Returns without calling completion when closed, busy or already removing. It stops
     * preparation and all transfers, then deletes the media before the license.
     */
    override fun remove(item: DrmXPlaylistItem, completion: (Result<Unit>) -> Unit) {
        if (closed || removing || licenseBusy) {
            return
        }
        removing = true
        // Makes pending download and helper callbacks stale.
        ++operation
        pauseDownload()
        helper?.release()
        helper = null
        preparing = false
        // Looked up before the license goes, because transfer needs the license id.
        val transfer = transfer(item.contentId)
        if (transfer == null) {
            removeLicense(item, completion)
            return
        }
        // Media data is deleted before the local license is removed.
        val listener = object : DownloadManager.Listener {
            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                // Removals of other downloads are ignored, and the listener is removed after its
                // first match.
                if (download.request.id != transfer.request.id) return
                downloadManager.removeListener(this)
                // After close the license is kept and completion is not called.
                if (!closed) removeLicense(item, completion)
            }
        }
        downloads.addListener(listener)
        downloads.removeDownload(transfer.request.id)
    }

    /**
     * Ends the removal: clears removing, message and transferAuthorized, then reports the result
     * to completion.
     */
    private fun removeLicense(item: DrmXPlaylistItem, completion: (Result<Unit>) -> Unit) {
        // A license request in flight may still store the license. The pending download callback
        // sees removing with a newer operation and finishes the removal, so removing stays true
        // until then.
        if (licenseRequestInFlight) { removal = completion; return }
        // Nothing is left to delete, so the removal succeeds at once.
        if (licenses.getStoredLicense(item.contentId) == null) {
            removing = false; message = null; transferAuthorized = false; completion(Result.success(Unit)); return
        }
        licenses.removeLocalLicense(item.contentId, object : DrmXOfflineLicenseCallback {
            override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
                // Flags are cleared whether the license deletion succeeded or failed, and the
                // result is passed on.
                removing = false
                message = null
                transferAuthorized = false
                licenseMessage = "License is checked before offline playback."
                completion(result.map {})
            }
        })
    }

    /**
     * closed is set first so pending callbacks return early. The cache is released before the
     * database that holds its index is closed, and the instance cannot be used again.
     */
    override fun close() {
        closed = true
        handler.removeCallbacks(poll)
        helper?.release()
        helper = null
        downloads.pauseDownloads()
        downloads.release()
        licenses.close()
        cache.release()
        database.close()
        executor.shutdownNow()
    }

    /**
     * Runs every second on the main thread from construction until close. It retries a transfer
     * that makes no byte progress for 120 s, or that sits failed or stopped for 5 s, then 10 s, at
     * most twice per download call.
     */
    private val poll = object: Runnable {
        override fun run() {
            val transfer = transfer(id)
            val now = SystemClock.elapsedRealtime()
            // Any byte change, or having no transfer, restarts the stall clock.
            if (transfer == null || transfer.bytesDownloaded != bytes) {
                lastProgress = now
                bytes = transfer?.bytesDownloaded ?: -1L
            }
            // No retry while the manager waits for its requirements, since that is not a fault of
            // the transfer.
            if (transfer != null && transferAuthorized && !downloads.isWaitingForRequirements) {
                val stalled = transfer.state == Download.STATE_DOWNLOADING && now - lastProgress >= 120_000L
                // The wait grows with retries, e.g. 5 s before the first retry and 10 s before the
                // second.
                val failed = transfer.state in setOf(Download.STATE_FAILED, Download.STATE_STOPPED) && now - lastProgress >= 5_000L * (retries + 1)
                if ((stalled || failed) && retries < 2) {
                    if (transfer.state == Download.STATE_DOWNLOADING) {
                        // A non-zero stop reason stops the active transfer, and re-adding it with
                        // STOP_REASON_NONE below restarts it.
                        downloads.setStopReason(transfer.request.id, 1)
                    }
                    downloads.addDownload(transfer.request, Download.STOP_REASON_NONE)
                    retries += 1
                    lastProgress = now
                }
            }
            // Rescheduling stops after close, which also removes the posted callback.
            if (!closed) {
                handler.postDelayed(this, 1_000)
            }
        }
    }

    /**
     * Placed after poll because property initializers and init blocks run in declaration order, so
     * poll is already set here.
     */
    init {
        handler.post(poll)
    }
}
