/*
 * Checks the height policies of WidevineCapabilities and DrmXCapabilities and the result of
 * DrmXCapabilities.constrain. The caps helper builds an android capability set with height 2160
 * and persistentState false, varying only the system ID and the two security levels.
 */
package com.bradavio.drmx.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CapabilitiesTest {
    private fun caps(system: String, widevine: String?, wiseplay: String?) =
        PlaybackPlatformCapabilities("android", listOf(system), listOf("dash"), 2160, false, false, widevine, null, "1.0", wiseplay)

    @Test
    fun hardwareLevelsKeepTheRequestedHeightOthersAreCappedAt576() {
        // " l1 " is trimmed and uppercased to L1, so min(2160, 4320) = 2160.
        assertEquals(2160, WidevineCapabilities.maximumPlaybackHeight(" l1 ", 2160))
        // L1 still caps a request of 8640 at 4320.
        assertEquals(4320, WidevineCapabilities.maximumPlaybackHeight("L1", 8640))
        assertEquals(576, WidevineCapabilities.maximumPlaybackHeight("L3", 2160))
        // With no level the cap is 576, and min(480, 576) = 480.
        assertEquals(480, WidevineCapabilities.maximumPlaybackHeight(null, 480))
        // For WisePlay, " hw" keeps 2160 while "SW" gets 576, and an "HW" level on Widevine still
        // gets 576.
        assertEquals(2160, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WISEPLAY, " hw", 2160))
        assertEquals(576, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WISEPLAY, "SW", 2160))
        assertEquals(576, DrmXCapabilities.maximumPlaybackHeight(DrmXDrmSystem.WIDEVINE, "HW", 2160))
    }

    @Test
    fun mobileCapAndConstrain() {
        // "android" takes min(2160, 720) = 720, "android-tv" keeps 2160, and "android-phone" takes
        // min(1080, 2160) = 1080.
        assertEquals(720, WidevineCapabilities.customerMaximumHeight("android", 2160, 720))
        assertEquals(2160, WidevineCapabilities.customerMaximumHeight("android-tv", 2160, 720))
        assertEquals(1080, WidevineCapabilities.customerMaximumHeight("android-phone", 1080, 2160))
        // Offline constrain on Widevine L3 lowers 2160 to 576 and turns persistentState on.
        val offline = DrmXCapabilities.constrain(caps("widevine", "L3", "HW"), offline = true)
        assertEquals(576, offline.maximumHeight)
        assertTrue(offline.persistentState)
        // With wiseplay as the system, the HW WisePlay level keeps 2160 despite Widevine L3, and a
        // persistentState already set stays true.
        val kept = DrmXCapabilities.constrain(caps("wiseplay", "L3", "HW").copy(persistentState = true))
        assertEquals(2160, kept.maximumHeight)
        assertTrue(kept.persistentState)
    }
}
