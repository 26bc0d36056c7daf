/*
 * Checks which video track DrmXDownloadSelection.video picks and how DrmXStorageScope.create names
 * storage. The fixture holds one H.264 group with heights 2160, 1080, 720 and 360, and only 2160
 * is marked unsupported. `height` turns a selection into the height of its first chosen track, or
 * null when nothing is chosen. The scope test pins an exact name and shows that the viewer and the
 * exact endpoint text both change it.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.Tracks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelectionTest {
    /** Video tracks of these heights; 2160 is not supported by the device. */
    private val tracks = listOf(2160, 1080, 720, 360).let { heights ->
        val formats = heights.map { Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setHeight(it).build() }
        Tracks(listOf(Tracks.Group(TrackGroup(*formats.toTypedArray()), false,
            IntArray(heights.size) { if (heights[it] == 2160) C.FORMAT_UNSUPPORTED_TYPE else C.FORMAT_HANDLED }, BooleanArray(heights.size))))
    }

    /**
     * The arguments are the level, the maximum height, the requested track types and the preferred
     * height.
     */
    private fun height(level: String?, maximum: Int, types: List<String>, preferred: Int) =
        DrmXDownloadSelection.video(tracks, level, maximum, types, preferred)?.let { it.mediaTrackGroup.getFormat(it.trackIndices[0]).height }

    @Test
    fun downloadTakesTheHighestSupportedVideoWithinEveryLimit() {
        // 2160 is unsupported, so 1080 wins even though both limits allow 4320.
        assertEquals(1080, height("L1", 4320, listOf("video", "audio"), 4320))
        assertEquals(720, height("L1", 720, listOf("video"), 1080))
        // Preferring 900 gives 720, the highest track not above the preference.
        assertEquals(720, height("L1", 2160, listOf("video"), 900))
        // With L3, the choice is 360 even though every numeric limit allows more.
        assertEquals(360, height("L3", 2160, listOf("video"), 2160))
        // Without "video" among the types, no video track is chosen.
        assertNull(height("L1", 2160, listOf("audio", "text"), 2160))
        // No track fits at or below 240.
        assertNull(height("L1", 240, listOf("video"), 2160))
    }

    @Test
    fun storageScopeIsStableAndSafeForFilesAndTables() {
        val endpoint = "http://localhost:8080/api/drmx/app/playback-session"
        val scope = DrmXStorageScope.create(endpoint, "subscription-sample", "viewer-1")
        // Downloads and licenses are stored under this name: it must never change.
        assertEquals("drmx_subscription_sample.f5749d533343d8488e8dc31fa101db72", scope)
        assertNotEquals(scope, DrmXStorageScope.create(endpoint, "subscription-sample", "viewer-2"))
        // A trailing slash on the endpoint gives a different scope, so endpoints are compared
        // exactly as written.
        assertNotEquals(scope, DrmXStorageScope.create("$endpoint/", "subscription-sample", "viewer-1"))
        // The hyphen in "subscription-sample" comes out as an underscore, and only the single dot
        // falls outside this set.
        assertTrue(scope.replace('.', '_').matches(Regex("[A-Za-z0-9_]+")))
    }
}
