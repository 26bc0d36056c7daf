package com.bradavio.drmx.player

import androidx.media3.common.MediaItem

fun interface DrmXOfflineLicenseCallback {
    fun complete(result: Result<DrmXOfflineLicenseInfo>)
}

enum class DrmXOfflineLicenseState { USABLE, EXPIRED, RELEASED }

/** Remaining durations are null when unknown or unlimited. */
data class DrmXOfflineLicenseInfo(
    val contentId: String,
    val offlineLicenseId: String,
    val state: DrmXOfflineLicenseState,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val licenseDurationRemainingSeconds: Long?,
    val playbackDurationRemainingSeconds: Long?,
)

/** Seconds as the DRM module reports them; negative (unset) means unknown, Long.MAX_VALUE unlimited. */
data class LicenseDurations(val livesRemainingSeconds: Long, val playbackRemainingSeconds: Long)

/** One downloaded license as the manager keeps it. */
data class StoredOfflineLicense(
    val offlineLicenseId: String,
    val contentId: String,
    val manifestUrl: String,
    val licenseServerUrl: String,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val keySetId: ByteArray,
    val downloadedAtEpochMillis: Long,
    val lastVerifiedAtEpochMillis: Long,
    val playerBranding: String?,
    val drmSystem: String,
) {
    /** Without durations the state is USABLE; a known duration of 0 or less makes it EXPIRED. */
    fun toInfo(remaining: LicenseDurations?): DrmXOfflineLicenseInfo {
        fun known(seconds: Long?) = seconds?.takeIf { it in 0 until Long.MAX_VALUE }
        val license = known(remaining?.livesRemainingSeconds)
        val playback = known(remaining?.playbackRemainingSeconds)
        return DrmXOfflineLicenseInfo(
            contentId,
            offlineLicenseId,
            if (license == 0L || playback == 0L) DrmXOfflineLicenseState.EXPIRED else DrmXOfflineLicenseState.USABLE,
            maximumHeight,
            allowedTrackTypes,
            license,
            playback,
        )
    }
}

/** A license is renewed once a remaining duration falls to renewBeforeSeconds. */
data class DrmXOfflineConfiguration(val renewBeforeSeconds: Long = 86_400)

object DrmXOfflineRenewalPolicy {
    @JvmStatic
    fun needsRenewal(info: DrmXOfflineLicenseInfo, renewBeforeSeconds: Long): Boolean =
        info.state != DrmXOfflineLicenseState.USABLE ||
            listOfNotNull(info.licenseDurationRemainingSeconds, info.playbackDurationRemainingSeconds)
                .any { it <= renewBeforeSeconds }
}

/** selectedHeight is the downloaded video height, null when not recorded. */
data class DrmXOfflinePlayback(val info: DrmXOfflineLicenseInfo, val mediaItem: MediaItem, val selectedHeight: Int?)
