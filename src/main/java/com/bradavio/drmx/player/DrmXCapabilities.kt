/*
 * Picks between Widevine and WisePlay for playback and builds the capability record for that
 * system. Widevine work is handed to WidevineCapabilities at every step. WisePlay is probed by
 * opening a MediaDrm session and reading its properties, and the first supported profile is cached
 * in a volatile field shared across threads. Height caps follow the reported security level, and
 * constrain applies them again to an existing record.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.util.DisplayMetrics

/** Internal DRMX-branded capability policy boundary. */
internal object DrmXCapabilities {
    /**
     * Volatile so a profile cached by one thread is seen by others; two threads may still probe at
     * once, and the last write wins.
     */
    @Volatile
    private var wisePlayProfile: DrmXDeviceProfile? = null

    @JvmStatic
    fun preferredSystem(): DrmXDrmSystem {
        val widevine = WidevineCapabilities.inspect()
        val wisePlay = inspect(DrmXDrmSystem.WISEPLAY)
        return when {
            // A WisePlay level of exactly "HW" or "EH" wins even when Widevine works; a device
            // supporting both with WisePlay level "SW" gets WIDEVINE.
            wisePlay.supported && wisePlay.securityLevel in setOf("HW", "EH") -> DrmXDrmSystem.WISEPLAY
            !widevine.supported && wisePlay.supported -> DrmXDrmSystem.WISEPLAY
            else -> DrmXDrmSystem.WIDEVINE
        }
    }

    @JvmStatic
    fun inspect(system: DrmXDrmSystem): DrmXDeviceProfile {
        if (system == DrmXDrmSystem.WIDEVINE) {
            return WidevineCapabilities.inspect().let { widevine ->
                DrmXDeviceProfile(
                    system,
                    widevine.supported,
                    widevine.securityLevel,
                    widevine.vendor,
                    widevine.version
                )
            }
        }
        // Once a supported profile is cached, later calls return it without opening another
        // session.
        wisePlayProfile?.let { return it }
        return runCatching {
            // If the constructor throws, getOrElse turns the failure into an unsupported profile
            // with null properties, which is not cached.
            val drm = MediaDrm(system.uuid)
            try {
                DrmXDeviceProfile(
                    system = system,
                    supported = true,
                    securityLevel = drm.readProperty("securityLevel"),
                    vendor = drm.readProperty("vendor"),
                    version = drm.readProperty("version")
                )
            } finally {
                // Release runs whether or not the profile is built; property reads cannot throw
                // here because readProperty maps failures to null, so an opened session always
                // counts as supported.
                drm.release()
            }
        }.getOrElse { DrmXDeviceProfile(system, false, null, null, null) }.also { profile ->
            // Only successful probes are cached so a failed probe can be retried later.
            if (profile.supported) wisePlayProfile = profile
        }
    }

    private fun MediaDrm.readProperty(name: String): String? =
        runCatching { getPropertyString(name) }.getOrNull()

    @JvmStatic
    fun maximumPlaybackHeight(
        system: DrmXDrmSystem,
        securityLevel: String?,
        requestedHeight: Int
    ): Int = if (system == DrmXDrmSystem.WIDEVINE) {
        WidevineCapabilities.maximumPlaybackHeight(securityLevel, requestedHeight)
    } else {
        // Trimming and uppercasing lets " hw" count as hardware; a request for 1080 gives 1080 at
        // "HW" and 576 at "SW" or null.
        val hardware = securityLevel?.trim()?.uppercase() in setOf("HW", "EH")
        minOf(requestedHeight, if (hardware) 4320 else 576)
    }

    @JvmStatic
    @JvmOverloads
    fun playbackCapabilities(
        clientPlatform: String,
        displayMetrics: DisplayMetrics,
        applicationVersion: String? = null,
        maximumHeight: Int = 4320,
        mobileMaximumHeight: Int? = null,
        system: DrmXDrmSystem = preferredSystem()
    ): PlaybackPlatformCapabilities {
        if (system == DrmXDrmSystem.WIDEVINE) {
            return WidevineCapabilities.playbackCapabilities(
                clientPlatform,
                displayMetrics,
                applicationVersion,
                maximumHeight,
                mobileMaximumHeight
            )
        }
        // An unsupported profile gives empty systemIds and a null level, so the height falls to at
        // most 576 and low latency is off.
        val profile = inspect(system)
        return PlaybackPlatformCapabilities(
            clientPlatform = clientPlatform,
            systemIds = if (profile.supported) listOf(system.wireName) else emptyList(),
            outputs = listOf("dash"),
            maximumHeight = maximumPlaybackHeight(
                system,
                profile.securityLevel,
                WidevineCapabilities.customerMaximumHeight(
                    clientPlatform,
                    maximumHeight,
                    mobileMaximumHeight
                )
            ),
            videoLowLatency = profile.securityLevel in setOf("HW", "EH"),
            persistentState = false,
            null,
            applicationVersion = applicationVersion,
            modulePackSchemaVersion = "1.0.0-beta.29",
            wiseplaySecurityLevel = profile.securityLevel
        )
    }

    internal fun constrain(
        capabilities: PlaybackPlatformCapabilities,
        offline: Boolean = false
    ): PlaybackPlatformCapabilities {
        // The system is read back from the record, which decides whether the Widevine or WisePlay
        // level sets the cap.
        val system = DrmXDrmSystem.fromCapabilities(capabilities)
        return capabilities.copy(
            maximumHeight = maximumPlaybackHeight(
                system,
                if (system == DrmXDrmSystem.WIDEVINE) {
                    capabilities.widevineSecurityLevel
                } else {
                    capabilities.wiseplaySecurityLevel
                },
                capabilities.maximumHeight
            ),
            persistentState = offline || capabilities.persistentState
        )
    }

    /**
     * Null means the system is usable; otherwise the exception carries a code and a message for
     * the user.
     */
    internal fun unavailableError(system: DrmXDrmSystem): PlaybackSessionException? = when (system) {
        DrmXDrmSystem.WIDEVINE -> WidevineCapabilities.unavailableError()
        else -> if (inspect(system).supported) null else PlaybackSessionException(
            "wiseplay_unavailable",
            "WisePlay is unavailable on this device. Use a compatible Huawei device."
        )
    }
}
