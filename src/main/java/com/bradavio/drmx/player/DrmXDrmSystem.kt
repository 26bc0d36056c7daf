/*
 * Maps DRM system wire names to scheme UUIDs and picks the system for a playback from platform
 * capabilities; the device profile records what one system reports on a device.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import java.util.UUID

enum class DrmXDrmSystem(val uuid: UUID, val wireName: String) {
    WIDEVINE(C.WIDEVINE_UUID, "widevine"),
    WISEPLAY(UUID.fromString("3d5e6d35-9b9a-41e8-b843-dd3c6e72c42c"), "wiseplay");

    companion object {
        /** The first system the capabilities name; Widevine when they name none. */
        @JvmStatic
        fun fromCapabilities(capabilities: PlaybackPlatformCapabilities): DrmXDrmSystem =
            capabilities.systemIds.firstOrNull()?.let(::fromName) ?: WIDEVINE

        /**
         * Throws IllegalArgumentException for a name no entry carries, so fromCapabilities also
         * throws on an unknown first id rather than falling back to Widevine.
         */
        @JvmStatic
        fun fromName(name: String): DrmXDrmSystem =
            requireNotNull(entries.firstOrNull { it.wireName == name }) { "Unsupported DRM system $name." }
    }
}

data class DrmXDeviceProfile(
    val system: DrmXDrmSystem,
    val supported: Boolean,
    val securityLevel: String?,
    val vendor: String?,
    val version: String?,
)
