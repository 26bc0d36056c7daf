/*
 * Plays movies through the app against the site. The tests check that the heartbeat keeps a stream
 * alive until another device stops it, full screen and back, and rental expiry after moving both
 * the site's clock and the device's clock. They also check the account limits of two streams and
 * two download devices. `rentAndPlay` leaves a started rental with one online session, and
 * `pressBack` steps the looper after each back press.
 */
package com.bradavio.drmx.subscription

import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppDriver() {
    /** Rents FreshOil5, opens it (a streaming session) and plays it online (its rental window starts). */
    private fun rentAndPlay() {
        launch()
        signIn()
        order("Rent · $3.99", "FreshOil5")
        watch("FreshOil5")
        seeStart("Start watching by ")
        until("the streaming session") { count("onlineSessions") == 1 }
        click("Play online")
        until("playback") { player.isPlaying }
        seeStart("Rental expires ")
        until("the rental receipt") { access("FreshOil5").getJSONObject("rental").getLong("firstPlayedAt") > 0 }
    }

    @Suppress("DEPRECATION")
    private fun pressBack() = activity.onBackPressed().also { step() }

    @Test
    fun watchPlaysOnlineWhileTheHeartbeatKeepsTheStreamUntilItIsStoppedElsewhere() {
        rentAndPlay()
        // 7 s of app time pass with the stream still shown, so the heartbeat keeps the session
        // active.
        letTimePass(7_000)
        assertTrue(shows("Protected streaming"))
        val stream = account().getJSONArray("onlineSessions").getJSONObject(0)
        assertEquals("FreshOil5", stream.getString("contentId"))
        call("/api/app/stop-stream", JSONObject().put("streamId", stream.getString("")), otherDevice)
        see("Movies", "Playback stopped. This online session is no longer active.")
    }

    @Test
    fun fullScreenAndBackThenAnExpiredRentalStopsPlayback() {
        rentAndPlay()
        click("Full screen")
        assertTrue(shows("Exit full screen"))
        assertFalse(shows("Play online"))
        pressBack()
        see("Full screen", "Play online")
        // The site's clock and the device's clock both move 49 hours, one hour past a 48-hour
        // window.
        site.advance(49 * 3600)
        ShadowSystemClock.advanceBy(Duration.ofHours(49))
        see("Rental expired. Rent this movie again to watch or download it.")
        assertFalse(player.isPlaying)
        assertFalse(access("FreshOil5").getBoolean("active"))
        pressBack()
        see("Movies", "Account & subscription")
        // After expiry, exactly two "Rent · $3.99" buttons show on Movies.
        assertEquals(2, texts().count { it == "Rent · $3.99" })
    }

    @Test
    fun aThirdStreamAndAThirdDownloadDeviceRaiseTheAccountLimit() {
        launch()
        signIn()
        order("Monthly access · $7.99", "MovieStudio monthly")
        // The tablet and the tv each take a stream and a download slot, filling both limits of
        // two.
        for (device in listOf("tablet", "tv")) useElsewhere(device, "4K_1_Thetestdata5", stream = true, download = true)
        click("Watch · 4K_1_Thetestdata5")
        assertEquals("Your plan allows two online streams. Both are currently in use on your account. Open Account and stop another stream, then try again.",
            answer("Account limit reached", "Open Account"))
        see("Account & devices", "Download devices 2 / 2 · Online streams 2 / 2")
        // Stopping one stream frees a slot (2/2 → 1/2), which is enough for Watch to open the
        // movie.
        click("Stop stream")
        see("Download devices 2 / 2 · Online streams 1 / 2")
        assertEquals(1, count("onlineSessions"))
        click("Back to movies")
        see("Movies", "Account & subscription")
        watch("4K_1_Thetestdata5")
        until("the movie's tracks") { !player.currentTracks.isEmpty }
        click("Download for offline")
        // The download is still refused, because both download-device slots stay taken.
        answer("Download options", "Download")
        assertEquals("Your plan allows two download devices. Both slots are currently reserved. Open Account and delete a download device to download or renew on this device.",
            answer("Account limit reached", "Open Account"))
        see("Account & devices")
        seeStart("Download devices 2 / 2")
        assertEquals(2, count("downloadDevices"))
    }
}
