package com.bradavio.drmx.player

import android.media.MediaDrm
import android.util.DisplayMetrics

/** Widevine capability policy: the same rules DrmXCapabilities applies to WisePlay. */
object WidevineCapabilities {
    /** Any failure, such as an unsupported scheme, yields an unsupported profile with null fields. */
    @JvmStatic
    fun inspect(): DrmXDeviceProfile = runCatching {
        val drm = MediaDrm(DrmXDrmSystem.WIDEVINE.uuid)
        try {
            fun property(name: String) = runCatching { drm.getPropertyString(name) }.getOrNull()
            DrmXDeviceProfile(DrmXDrmSystem.WIDEVINE, true, property("securityLevel"), property("vendor"), property("version"))
        } finally {
            drm.release()
        }
    }.getOrElse { DrmXDeviceProfile(DrmXDrmSystem.WIDEVINE, false, null, null, null) }

    /** " l1" counts as L1, which plays up to 4320; any other level, or none, is capped at 576. */
    @JvmStatic
    fun maximumPlaybackHeight(securityLevel: String?, requestedHeight: Int): Int =
        minOf(requestedHeight, if (securityLevel?.trim()?.uppercase() == "L1") 4320 else 576)

    @JvmStatic
    @JvmOverloads
    fun playbackCapabilities(
        clientPlatform: String,
        @Suppress("UNUSED_PARAMETER") displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
    ): PlaybackPlatformCapabilities {
        val profile = inspect()
        return PlaybackPlatformCapabilities(
            clientPlatform = clientPlatform,
            systemIds = if (profile.supported) listOf(DrmXDrmSystem.WIDEVINE.wireName) else emptyList(),
            outputs = listOf("dash"),
            maximumHeight = maximumPlaybackHeight(
                profile.securityLevel,
                customerMaximumHeight(clientPlatform, maximumHeight, mobileMaximumHeight),
            ),
            videoLowLatency = profile.securityLevel == "L1",
            persistentState = false,
            widevineSecurityLevel = profile.securityLevel,
            applicationVersion = applicationVersion,
            modulePackSchemaVersion = "1.0.0-beta.29",
            wiseplaySecurityLevel = null,
        )
    }

    /** Phones and tablets take mobileMaximumHeight when it is lower; other platforms keep maximumHeight. */
    @JvmStatic
    fun customerMaximumHeight(clientPlatform: String, maximumHeight: Int, mobileMaximumHeight: Int?): Int =
        if (mobileMaximumHeight != null && clientPlatform.lowercase() in setOf("android", "android-phone", "android-tablet")) {
            minOf(maximumHeight, mobileMaximumHeight)
        } else maximumHeight

    /** Null means Widevine can be used. */
    @JvmStatic
    fun unavailableError(): PlaybackSessionException? = if (inspect().supported) null else PlaybackSessionException(
        "widevine_unavailable",
        "Widevine is unavailable on this device. Use a device with Google Widevine support."
    )
}
