package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale

object DrmXTrackSelection {
    /** The language's name in the user's locale, or fallback when the tag is missing or unknown. */
    @JvmStatic
    fun languageName(language: String?, fallback: String): String {
        if (language.isNullOrBlank()) return fallback
        val locale = Locale.forLanguageTag(language)
        return locale.getDisplayName(Locale.getDefault()).takeIf { it.isNotBlank() && it != language }
            ?.replaceFirstChar { it.titlecase(Locale.getDefault()) } ?: fallback
    }
}

object DrmXDownloadSelection {
    /**
     * The highest supported video track within the preferred height, the license's maximum
     * height and the height the device's security level allows; null when the license does not
     * allow video or no track fits.
     */
    @JvmStatic
    fun video(
        tracks: Tracks,
        securityLevel: String?,
        maximumHeight: Int,
        allowedTrackTypes: Collection<String>,
        preferredHeight: Int,
    ): TrackSelectionOverride? {
        if ("video" !in allowedTrackTypes) return null
        val limit = minOf(preferredHeight, WidevineCapabilities.maximumPlaybackHeight(securityLevel, maximumHeight))
        return tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).filter(group::isTrackSupported).map { group to it } }
            .filter { (group, index) -> group.getTrackFormat(index).height in 1..limit }
            .maxWithOrNull(compareBy({ it.first.getTrackFormat(it.second).height }, { it.first.getTrackFormat(it.second).bitrate }))
            ?.let { (group, index) -> TrackSelectionOverride(group.mediaTrackGroup, index) }
    }
}
