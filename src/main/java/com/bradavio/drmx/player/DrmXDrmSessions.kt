/*
 * Builds a Media3 DefaultDrmSessionManager for one MediaItem's DRM configuration, backed by the
 * framework MediaDrm and an HTTP callback that carries the configuration's license URI and request
 * headers. When a provisioning configuration is given, only device provisioning requests are sent
 * to its server URL, and license requests still go through the same HTTP callback.
 */
package com.bradavio.drmx.player

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback
import androidx.media3.exoplayer.drm.MediaDrmCallback
import java.util.UUID

/** Where device provisioning requests go (with "&signedRequest=…" appended) instead of the module's own URL. */
data class DrmXProvisioningConfiguration(val serverUrl: String)

object DrmXDrmSessions {
    /** A session manager on the framework MediaDrm whose license requests POST to the configuration's license URI. */
    @JvmStatic
    fun create(
        drmConfiguration: MediaItem.DrmConfiguration,
        dataSourceFactory: DataSource.Factory,
        provisioningConfiguration: DrmXProvisioningConfiguration? = null,
    ): DefaultDrmSessionManager {
        // forceDefaultLicenseUri set to true makes the callback use this URI even when a key
        // request names its own URL.
        val http = HttpMediaDrmCallback(
            drmConfiguration.licenseUri?.toString(),
            drmConfiguration.forceDefaultLicenseUri,
            dataSourceFactory,
        )
        // The headers are set on the callback before the manager is built, so every license
        // request it sends carries them.
        drmConfiguration.licenseRequestHeaders.forEach { (name, value) -> http.setKeyRequestProperty(name, value) }
        // Delegation forwards every MediaDrmCallback call to http except provisioning, which keeps
        // the request payload and swaps in the configured URL; with no provisioning configuration,
        // the plain callback is used.
        val callback = provisioningConfiguration?.let { provisioning ->
            object : MediaDrmCallback by http {
                override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest) =
                    http.executeProvisionRequest(uuid, ExoMediaDrm.ProvisionRequest(request.data, provisioning.serverUrl))
            }
        } ?: http
        // A present keySetId switches the manager to MODE_PLAYBACK with that stored key set, so
        // playback uses the stored license.
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(drmConfiguration.scheme, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(drmConfiguration.multiSession)
            .setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey)
            .setUseDrmSessionsForClearContent(*drmConfiguration.forcedSessionTrackTypes.toIntArray())
            .build(callback)
            .apply { drmConfiguration.keySetId?.let { setMode(DefaultDrmSessionManager.MODE_PLAYBACK, it) } }
    }
}
