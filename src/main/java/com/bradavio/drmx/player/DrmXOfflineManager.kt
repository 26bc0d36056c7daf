/*
 * Manages offline DRM licenses for DASH content by pairing a server session step with local key
 * work. Each networked operation first asks sessionClient for an OfflineLicenseSession, then runs
 * the DRM work on the executor with media3's OfflineLicenseHelper and posts the result to
 * callbackHandler. Results are persisted in an OfflineLicenseStore keyed by content ID.
 * prepareLicense chains checkLicense, renewLicense and recoverLicense into one decision. Stored
 * entries also back download requests and playback media items. All paths share the closed flag:
 * public entry points and execute test it, and close sets it once.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.StreamKey
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadRequest
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the executor and the session client, which are shut down and closed by close(); the
 * executor defaults to a single thread, so queued DRM operations run one at a time in submission
 * order.
 */
class DrmXOfflineManager @JvmOverloads constructor(
  context: Context,
  private val sessionClient: PlaybackSessionClient = PlaybackSessionClient(),
  private val dataSourceFactory:
    DataSource.Factory =
    DefaultHttpDataSource.Factory()
      .setUserAgent("DRM-X-Android/${BuildConfig.DRMX_SDK_VERSION}")
      .setConnectTimeoutMs(10_000)
      .setReadTimeoutMs(20_000),
  private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
  private val callbackHandler: Handler = Handler(Looper.getMainLooper()),
  storageNamespace: String = "default",
) : AutoCloseable {
  @Volatile
  var provisioningConfiguration: DrmXProvisioningConfiguration? = null

  /**
   * Uses the application context so the store does not hold an Activity; storageNamespace
   * separates entries between manager instances created with different namespaces.
   */
  private val store = OfflineLicenseStore(context.applicationContext, storageNamespace)
  /**
   * Set once by close() and read by checkOpen, execute and the prepareLicense callbacks to refuse
   * new work after closing.
   */
  private val closed = AtomicBoolean(false)

  /**
   * Checks the stored license locally first and then picks the cheapest path: keep it, renew it,
   * or recover it through a fresh acquire. If no entry is stored, checkLicense throws
   * IllegalArgumentException on the caller thread before any callback runs.
   */
  fun prepareLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    customerAuthenticationHeaders: Map<String, String>,
    configuration: DrmXOfflineConfiguration = DrmXOfflineConfiguration(),
    force: Boolean = false,
    callback: DrmXOfflineLicenseCallback,
  ) {
    checkLicense(
      contentId,
      object : DrmXOfflineLicenseCallback {
        override fun complete(result: Result<DrmXOfflineLicenseInfo>) {
          // The check result may arrive after close(); reporting cancellation here avoids starting
          // a server request on a closed manager.
          if (closed.get()) {
            callback.complete(Result.failure(CancellationException("The offline manager is closed.")))
            return
          }
          // A failed check yields null here, for example when the stored keys cannot be read, and
          // it is treated like an expired license.
          val stored = result.getOrNull()
          if (
            stored == null ||
            stored.state == DrmXOfflineLicenseState.EXPIRED
          ) {
            // Recovery re-runs ACQUIRE and only accepts a session whose identity matches the
            // stored entry, so a changed package fails instead of silently replacing the
            // download's keys.
            recoverLicense(
              endpoint,
              contentId,
              capabilities,
              customerAuthenticationHeaders,
              callback,
            )
            return
          }
          // With force unset and a license outside the renewal window set by renewBeforeSeconds,
          // the result of the local check is returned unchanged.
          if (
            !force &&
            !DrmXOfflineRenewalPolicy.needsRenewal(
              stored,
              configuration.renewBeforeSeconds,
            )
          ) {
            callback.complete(result)
            return
          }
          // Renewal is tried before recovery; if it fails, recovery gets a second chance with a
          // new acquire.
          renewLicense(
            endpoint,
            contentId,
            capabilities,
            customerAuthenticationHeaders,
            object : DrmXOfflineLicenseCallback {
              override fun complete(renewed: Result<DrmXOfflineLicenseInfo>) {
                // Once closed, a renewal failure is passed through instead of starting recovery,
                // which would only fail again in checkOpen.
                if (renewed.isSuccess || closed.get()) {
                  callback.complete(renewed)
                  return
                }
                recoverLicense(
                  endpoint,
                  contentId,
                  capabilities,
                  customerAuthenticationHeaders,
                  callback,
                )
              }
            },
          )
        }
      },
    )
  }

  /**
   * For a first download only: an existing entry makes require throw IllegalArgumentException
   * synchronously, so callers must renew or release before acquiring again.
   */
  fun acquireLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    customerAuthenticationHeaders: Map<String, String>,
    callback: DrmXOfflineLicenseCallback,
  ) {
    checkOpen()
    require(store.get(contentId) == null) {
      "An offline license is already stored for this Content ID; renew or release it first."
    }
    requestSession(
      endpoint,
      contentId,
      capabilities,
      OfflineLicenseOperation.ACQUIRE,
      expectedOfflineLicenseId = null,
      customerAuthenticationHeaders,
      callback,
    ) { session -> acquire(session) }
  }

  /**
   * Java-friendly overload that sends no customer authentication headers.
   */
  @JvmOverloads
  fun acquireLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    callback: DrmXOfflineLicenseCallback,
  ) = acquireLicense(endpoint, contentId, capabilities, emptyMap(), callback)

  /**
   * Replaces the keys of an existing download through ACQUIRE without sending the stored license
   * ID. The action refuses a session whose DRM system, license ID or manifest URL differs from the
   * stored entry, and it runs on the executor before any key download.
   */
  fun recoverLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    customerAuthenticationHeaders: Map<String, String>,
    callback: DrmXOfflineLicenseCallback,
  ) {
    checkOpen()
    val stored = requireStored(contentId)
    requestSession(
      endpoint,
      contentId,
      capabilities,
      OfflineLicenseOperation.ACQUIRE,
      expectedOfflineLicenseId = null,
      customerAuthenticationHeaders,
      callback,
    ) { session ->
      require(
        session.drmSystem == stored.drmSystem &&
          session.offlineLicenseId == stored.offlineLicenseId &&
          session.manifestUrl == stored.manifestUrl,
      ) { "This content has changed; download it again before offline playback." }
      acquire(session)
    }
  }

  /**
   * Sends RENEW with the stored license ID. A server policy no wider than the stored one renews
   * the existing keys; a wider one falls back to acquire. For example, stored maximumHeight 720
   * and a new policy of 1080 is not portable, so new keys are fetched and the old key set is
   * released afterwards.
   */
  fun renewLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    customerAuthenticationHeaders: Map<String, String>,
    callback: DrmXOfflineLicenseCallback,
  ) {
    checkOpen()
    val stored = requireStored(contentId)
    requestSession(
      endpoint,
      contentId,
      capabilities,
      OfflineLicenseOperation.RENEW,
      stored.offlineLicenseId,
      customerAuthenticationHeaders,
      callback,
    ) { session ->
      require(session.policy.renewAllowed) { "The server policy does not allow renewal." }
      require(
        session.drmSystem == stored.drmSystem &&
          session.offlineLicenseId == stored.offlineLicenseId &&
          session.manifestUrl == stored.manifestUrl,
      ) {
        "This download identity or media package changed. Download it again before offline playback."
      }
      // A policy that widens height or track types needs a fresh license instead of a renewal.
      val sufficientlyPortable =
        session.policy.maximumHeight <= stored.maximumHeight &&
          session.policy.allowedTrackTypes.all { it in stored.allowedTrackTypes }
      // A policy no wider than the stored one keeps the existing keys through renew. Otherwise
      // acquire fetches new keys for the wider policy, and the replaced keys are then released;
      // a failed release leaves the new license in place.
      if (sufficientlyPortable) renew(session, stored) else acquire(session).also {
        // A new helper is built from the same session because acquire releases its own helper in
        // its finally block.
        val helper = createHelper(session)
        runCatching { helper.releaseLicense(stored.keySetId) }
        helper.release()
      }
    }
  }

  @JvmOverloads
  fun renewLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    callback: DrmXOfflineLicenseCallback,
  ) = renewLicense(endpoint, contentId, capabilities, emptyMap(), callback)

  /**
   * Asks the server for a RELEASE session with the stored license ID, then release() returns the
   * keys and removes the local entry on the executor.
   */
  fun releaseLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    customerAuthenticationHeaders: Map<String, String>,
    callback: DrmXOfflineLicenseCallback,
  ) {
    checkOpen()
    val stored = requireStored(contentId)
    requestSession(
      endpoint,
      contentId,
      capabilities,
      OfflineLicenseOperation.RELEASE,
      stored.offlineLicenseId,
      customerAuthenticationHeaders,
      callback,
    ) { session -> release(session, stored) }
  }
  @JvmOverloads
  fun releaseLicense(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    callback: DrmXOfflineLicenseCallback,
  ) = releaseLicense(endpoint, contentId, capabilities, emptyMap(), callback)

  /**
   * Reads remaining durations from the stored key set without a server session; the helper uses
   * the stored license server URL with no authorization headers. Any failure becomes
   * offline_license_check_failed unless it is already a PlaybackSessionException.
   */
  fun checkLicense(contentId: String, callback: DrmXOfflineLicenseCallback) {
    checkOpen()
    val stored = requireStored(contentId)
    execute(callback) {
      val helper = createHelper(stored.licenseServerUrl, emptyMap(), stored.drmSystem)
      try {
        stored.toInfo(remainingDurations(helper, stored.keySetId, stored.drmSystem))
      } catch (error: Exception) {
        throw offlineFailure(
          "offline_license_check_failed",
          "Could not check the offline license. Stop offline playback before checking or renewing it.",
          error,
        )
      } finally {
        // Releasing in finally frees the helper's DRM session manager on both success and failure.
        helper.release()
      }
    }
  }

  /**
   * Purely local and skips checkOpen, so it still works after close(); remaining is null because
   * no DRM query is made.
   */
  fun getStoredLicense(contentId: String): DrmXOfflineLicenseInfo? =
    store.get(contentId)?.toInfo(remaining = null)

  fun listStoredLicenses(): List<DrmXOfflineLicenseInfo> =
    store.all().map { it.toInfo(remaining = null) }

  /**
   * Forgets a license locally without contacting the server. Unlike the other operations, a
   * missing entry is reported through the callback, because requireStored runs inside execute.
   */
  fun removeLocalLicense(contentId: String, callback: DrmXOfflineLicenseCallback) {
    checkOpen()
    execute(callback) {
      val stored = requireStored(contentId)
      // MediaDrm.removeOfflineLicense exists only from API 29; any error from it is swallowed by
      // runCatching, and the store entry is removed in every case.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching {
          val mediaDrm = MediaDrm(DrmXDrmSystem.fromName(stored.drmSystem).uuid)
          try {
            mediaDrm.removeOfflineLicense(stored.keySetId)
          } finally {
            mediaDrm.release()
          }
        }
      }
      store.remove(contentId)
      stored.toInfo(remaining = null).copy(state = DrmXOfflineLicenseState.RELEASED)
    }
  }

  /**
   * The download ID is the server's offline license ID, so a download and its license share one
   * identity. The key set ID is copied so the request cannot alter the stored array.
   */
  @JvmOverloads
  fun createDownloadRequest(
    contentId: String,
    streamKeys: List<StreamKey> = listOf(),
    selectionMetadata: ByteArray = ByteArray(0),
  ): DownloadRequest {
    val stored = requireStored(contentId)
    return DownloadRequest.Builder(
      stored.offlineLicenseId,
      Uri.parse(stored.manifestUrl),
    )
      .setMimeType(MimeTypes.APPLICATION_MPD)
      .setStreamKeys(streamKeys)
      .setKeySetId(stored.keySetId.copyOf())
      .setData(selectionMetadata)
      .build()
  }

  /**
   * Builds a media item that plays from the stored key set in a single DRM session; mediaUri
   * overrides the stored manifest URL.
   */
  @JvmOverloads
  fun createPlayback(
    contentId: String,
    mediaUri: Uri? = null,
    mimeType: String = MimeTypes.APPLICATION_MPD,
    streamKeys: List<StreamKey> = listOf(),
    selectedHeight: Int? = null,
  ): DrmXOfflinePlayback {
    val stored = requireStored(contentId)
    val drmConfiguration =
      MediaItem.DrmConfiguration.Builder(DrmXDrmSystem.fromName(stored.drmSystem).uuid)
        .setKeySetId(stored.keySetId.copyOf())
        .setMultiSession(false)
        .build()
    val mediaItem =
      MediaItem.Builder()
        .setMediaId(stored.contentId)
        .setUri(mediaUri ?: Uri.parse(stored.manifestUrl))
        .setMimeType(mimeType)
        .setStreamKeys(streamKeys)
        .setDrmConfiguration(drmConfiguration)
        .build()
    // The selected height must lie within 1..maximumHeight: with maximumHeight 720, a value of
    // 1080 or 0 throws, while null skips the check.
    require(selectedHeight == null || selectedHeight in 1..stored.maximumHeight) {
      "The downloaded quality exceeds this license."
    }
    return DrmXOfflinePlayback(stored.toInfo(remaining = null), mediaItem, selectedHeight)
  }

  /**
   * compareAndSet makes repeated calls harmless. shutdown() lets tasks already queued finish, and
   * their results are still posted to callbackHandler.
   */
  override fun close() {
    if (!closed.compareAndSet(false, true)) return
    sessionClient.close()
    executor.shutdown()
  }

  /**
   * Common path for acquire, recover, renew and release. An unavailable DRM system or a session
   * failure reaches the callback directly, on the calling thread or the session client's thread,
   * without going through callbackHandler. A successful session runs action on the executor via
   * execute.
   */
  private fun requestSession(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    operation: OfflineLicenseOperation,
    expectedOfflineLicenseId: String?,
    customerAuthenticationHeaders: Map<String, String>,
    callback: DrmXOfflineLicenseCallback,
    action: (OfflineLicenseSession) -> DrmXOfflineLicenseInfo,
  ) {
    // Rejects devices whose DRM system is unavailable before any network request.
    DrmXCapabilities.unavailableError(DrmXDrmSystem.fromCapabilities(capabilities))?.let {
      callback.complete(Result.failure(it))
      return
    }
    // Capabilities are narrowed for offline use before they are sent to the server.
    val constrained = DrmXCapabilities.constrain(capabilities, offline = true)
    sessionClient.createOfflineLicenseSession(
      endpoint = endpoint,
      contentId = contentId,
      capabilities = constrained,
      operation = operation,
      offlineLicenseId = expectedOfflineLicenseId,
      customerAuthenticationHeaders = customerAuthenticationHeaders,
      callback = object : OfflineLicenseSessionCallback {
        override fun complete(result: Result<OfflineLicenseSession>) {
          result.fold(
            onSuccess = { session -> execute(callback) { action(session) } },
            onFailure = { callback.complete(Result.failure(it)) },
          )
        }
      },
    )
  }

  /**
   * Downloads a new key set for the session's manifest and persists it only when the license
   * reports USABLE. If anything fails before persisting, the freshly downloaded keys are released
   * so they do not accumulate on the device.
   */
  private fun acquire(session: OfflineLicenseSession): DrmXOfflineLicenseInfo {
    val helper = createHelper(session)
    var keySetId: ByteArray? = null
    var persisted = false
    try {
      val loadedManifest =
        DashUtil.loadManifest(
          dataSourceFactory.createDataSource(),
          Uri.parse(session.manifestUrl),
        )
      // Only the first period is used to find the DRM initialization data.
      require(loadedManifest.periodCount > 0) { "The DASH manifest has no periods." }
      val format =
        DashUtil.loadFormatWithDrmInitData(
          dataSourceFactory.createDataSource(),
          loadedManifest.getPeriod(0),
        ) ?: throw IllegalArgumentException(
          "The DASH manifest has no playable encrypted representation.",
        )
      require(format.drmInitData != null) {
        "The DASH manifest has no Widevine initialization data."
      }
      // Once keySetId is non-null, the catch block knows there are keys on the device to clean up.
      keySetId = helper.downloadLicense(format)
      val now = System.currentTimeMillis()
      val downloaded =
        StoredOfflineLicense(
          offlineLicenseId = session.offlineLicenseId,
          contentId = session.contentId,
          manifestUrl = session.manifestUrl,
          licenseServerUrl = session.drm.licenseServerUrl,
          maximumHeight = session.policy.maximumHeight,
          allowedTrackTypes = session.policy.allowedTrackTypes,
          keySetId = keySetId,
          downloadedAtEpochMillis = now,
          lastVerifiedAtEpochMillis = now,
          playerBranding = session.playerBranding,
          drmSystem = session.drmSystem,
        )
      // Durations are queried from the new key set, so the state reflects what the DRM module
      // actually granted.
      val acquired = downloaded.toInfo(remainingDurations(helper, keySetId, downloaded.drmSystem))
      require(acquired.state == DrmXOfflineLicenseState.USABLE) {
        "The new offline license is not usable."
      }
      store.put(downloaded)
      persisted = true
      return acquired
    } catch (error: Exception) {
      // The release error is ignored so that the original failure is the one reported.
      if (!persisted) keySetId?.let { runCatching { helper.releaseLicense(it) } }
      throw offlineFailure(
        code = "offline_license_acquire_failed",
        message = "Could not acquire the offline license.",
        original = error,
      )
    } finally {
      helper.release()
    }
  }

  /**
   * Renews the keys in place and updates the stored entry with the session's current URLs, policy
   * and branding, keeping the original download time.
   */
  private fun renew(
    session: OfflineLicenseSession,
    stored: StoredOfflineLicense,
  ): DrmXOfflineLicenseInfo {
    require(session.policy.renewAllowed) { "The server policy does not allow renewal." }
    val helper = createHelper(session)
    try {
      // Renewal returns a new key set ID, which replaces the old one in the stored entry.
      val renewedKeySetId = helper.renewLicense(stored.keySetId)
      val renewed =
        stored.copy(
          manifestUrl = session.manifestUrl,
          licenseServerUrl = session.drm.licenseServerUrl,
          maximumHeight = session.policy.maximumHeight,
          allowedTrackTypes = session.policy.allowedTrackTypes,
          keySetId = renewedKeySetId,
          lastVerifiedAtEpochMillis = System.currentTimeMillis(),
          playerBranding = session.playerBranding,
        )
      // For wiseplay, durations must be readable and a failure aborts the renewal. For other
      // systems, a failed query yields null durations and the renewal is still stored.
      val durations =
        if (stored.drmSystem == "wiseplay") {
          remainingDurations(helper, renewedKeySetId, stored.drmSystem)
        } else {
          runCatching { remainingDurations(helper, renewedKeySetId, stored.drmSystem) }.getOrNull()
        }
      val info = renewed.toInfo(durations)
      // The USABLE requirement applies only to wiseplay, where durations were definitely read.
      require(stored.drmSystem != "wiseplay" || info.state == DrmXOfflineLicenseState.USABLE) {
        "The renewed offline license is not usable."
      }
      store.put(renewed)
      return info
    } catch (error: Exception) {
      throw offlineFailure(
        code = "offline_license_renew_failed",
        message = "Could not renew the offline license.",
        original = error,
      )
    } finally {
      helper.release()
    }
  }

  /**
   * The local entry is removed only after the server-side release succeeds, so a failed release
   * leaves the download's license in place for another attempt.
   */
  private fun release(
    session: OfflineLicenseSession,
    stored: StoredOfflineLicense,
  ): DrmXOfflineLicenseInfo {
    val helper = createHelper(session)
    try {
      helper.releaseLicense(stored.keySetId)
      store.remove(stored.contentId)
      return stored.toInfo(remaining = null)
        .copy(state = DrmXOfflineLicenseState.RELEASED)
    } catch (error: Exception) {
      throw offlineFailure(
        code = "offline_license_release_failed",
        message = "Could not release the offline license.",
        original = error,
      )
    } finally {
      helper.release()
    }
  }

  /**
   * Builds the authorization header from the session, for example scheme "Bearer" and value "abc"
   * gives "Bearer abc" under headerName.
   */
  private fun createHelper(session: OfflineLicenseSession): OfflineLicenseHelper =
    createHelper(
      session.drm.licenseServerUrl,
      mapOf(
        session.drm.authorization.headerName to
          "${session.drm.authorization.scheme} ${session.drm.authorization.value}",
      ),
      session.drmSystem,
    )

  /**
   * setForceDefaultLicenseUri makes the given URL win over any license URL in the media. Every
   * request also carries the X-DRMX-Device-SDK header, appended after the caller's headers, so it
   * overrides a header of the same name.
   */
  private fun createHelper(
    licenseServerUrl: String,
    headers: Map<String, String>,
    drmSystem: String,
  ): OfflineLicenseHelper {
    val drmConfiguration =
      MediaItem.DrmConfiguration.Builder(DrmXDrmSystem.fromName(drmSystem).uuid)
        .setLicenseUri(licenseServerUrl)
        .setForceDefaultLicenseUri(true)
        .setLicenseRequestHeaders(headers + ("X-DRMX-Device-SDK" to "1"))
        .build()
    // The provisioning configuration is read at this moment, so each helper uses the value current
    // when it is created.
    return OfflineLicenseHelper(
      DrmXDrmSessions.create(drmConfiguration, dataSourceFactory, provisioningConfiguration),
      DrmSessionEventListener.EventDispatcher(),
    )
  }

  /**
   * Returns license and playback time left in seconds. Wiseplay restores the key set into a
   * temporary MediaDrm session and reads its key status, mapping a missing or non-numeric entry to
   * Long.MAX_VALUE. Other systems use the helper, whose pair holds license duration first and
   * playback duration second.
   */
  private fun remainingDurations(
    offlineLicenseHelper: OfflineLicenseHelper,
    keySetId: ByteArray,
    drmSystem: String,
  ): LicenseDurations = if (drmSystem == "wiseplay") {
    val mediaDrm = MediaDrm(DrmXDrmSystem.WISEPLAY.uuid)
    try {
      val sessionId = mediaDrm.openSession()
      try {
        mediaDrm.restoreKeys(sessionId, keySetId)
        val values = mediaDrm.queryKeyStatus(sessionId)
        LicenseDurations(
          livesRemainingSeconds = values["LicenseDurationRemaining"]
            ?.toLongOrNull() ?: Long.MAX_VALUE,
          playbackRemainingSeconds = values["PlaybackDurationRemaining"]
            ?.toLongOrNull() ?: Long.MAX_VALUE,
        )
      } finally {
        // The session is closed before the MediaDrm object is released, even when restoring or
        // querying fails.
        mediaDrm.closeSession(sessionId)
      }
    } finally {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        @Suppress("DEPRECATION")
        mediaDrm.release()
      } else {
        @Suppress("DEPRECATION")
        mediaDrm.release()
      }
    }
  } else {
    val duration = offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId)
    LicenseDurations(
      livesRemainingSeconds = duration.first,
      playbackRemainingSeconds = duration.second,
    )
  }

  /**
   * Runs action on the executor and posts its Result to callbackHandler, turning a thrown
   * exception into a failure. After close(), it reports failure immediately on the calling thread
   * instead of queuing.
   */
  private fun execute(
    callback: DrmXOfflineLicenseCallback,
    action: () -> DrmXOfflineLicenseInfo,
  ) {
    if (closed.get()) {
      callback.complete(Result.failure(IllegalStateException("The DRM-X offline manager is closed.")))
      return
    }
    executor.execute {
      val result = runCatching(action)
      callbackHandler.post { callback.complete(result) }
    }
  }

  /**
   * A missing entry throws IllegalArgumentException with the content ID in the message.
   */
  private fun requireStored(contentId: String): StoredOfflineLicense =
    requireNotNull(store.get(contentId)) {
      "No offline license is stored for Content ID $contentId."
    }

  /**
   * Throws IllegalStateException after close(), on the calling thread.
   */
  private fun checkOpen() {
    check(!closed.get()) { "The DRM-X offline manager is closed." }
  }

  /**
   * A PlaybackSessionException is returned unchanged so server error codes survive; any other
   * error is wrapped with the given code and keeps the original as its cause.
   */
  private fun offlineFailure(
    code: String,
    message: String,
    original: Exception,
  ): Exception {
    if (original is PlaybackSessionException) return original
    return PlaybackSessionException(
      code = code,
      problemDetail = message,
      cause = original,
    )
  }
}
