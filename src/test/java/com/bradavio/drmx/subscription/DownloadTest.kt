/*
 * Exercises the app's offline download flow through AppDriver. Each test buys FreshOil5, waits for
 * the player's tracks, opens Download options and selects 360p before pressing Download. The tests
 * cover cancelling while the steps run inside site.hold, pausing and retrying while the network is
 * unvalidated, offline play, renewal, removal, and opening the saved movie after a restart with
 * the network off and the site stopped.
 */
package com.bradavio.drmx.subscription

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppDriver() {
    /** Buys FreshOil5, opens it and chooses 360p with its audio track; [start] presses Download. */
    private fun buyAndDownload(start: () -> Unit = { answer("Download options", "Download") }) {
        launch()
        signIn()
        order("Buy · $9.99", "FreshOil5")
        watch("FreshOil5")
        // The test waits for the player's tracks before asking for Download options, whose choices
        // it then checks.
        until("the movie's tracks") { !player.currentTracks.isEmpty }
        click("Download for offline")
        // Only two spinners are expected: resolution first, then audio.
        val (resolution, audio) = views(dialog("Download options").window!!.decorView).filterIsInstance<Spinner>()
        assertEquals(listOf("720", "360"), (0 until resolution.count).map { resolution.getItemAtPosition(it) })
        assertEquals(1, audio.count)
        // Position 1 is "360" in the list checked above.
        resolution.setSelection(1)
        start()
    }

    @Test
    fun cancellingWhileTheLicenseIsAskedForEndsTheRemoval() {
        buyAndDownload {
            site.hold {
                answer("Download options", "Download")
                click("Cancel download")
                answer("Remove download?", "Remove")
            }
        }
        see("Download removed.", "Download for offline")
    }

    @Test
    fun downloadPausesResumesPlaysOfflineRenewsAndRemoves() {
        // INTERNET without VALIDATED, so the download cannot proceed yet.
        network(internet = true, validated = false)
        buyAndDownload()
        // The network passes no traffic yet, so the download waits: the person pauses it.
        seeStart("Downloading ")
        click("Pause download")
        see("Download interrupted · Retry")
        network(internet = true)
        // Restoring the network does not resume a paused download: after 2 s of app time it still
        // shows Retry.
        letTimePass(2_000)
        see("Download interrupted · Retry")
        click("Download interrupted · Retry")
        see("Downloaded", "Play downloaded video", "Renew offline license", "Remove download")
        // The finished download takes one download-device slot on the account.
        assertEquals(1, count("downloadDevices"))
        click("Play downloaded video")
        until("offline playback") { activity.current!!.offlineMode && player.isPlaying }
        assertEquals(360, player.videoFormat?.height)
        // Offline playback ends the online session.
        until("the stream's release") { count("onlineSessions") == 0 }
        click("Renew offline license")
        see("Offline license renewed. Your video is ready to play.")
        click("Remove download")
        answer("Remove download?", "Remove")
        see("Download removed.", "Download for offline")
        click("Back to library")
        click("Downloads")
        see("Downloads", "Open a movie and choose Download for offline.")
    }

    @Test
    fun downloadsOpenTheSavedMovieWithTheAppStartedOffline() {
        buyAndDownload()
        see("Downloaded")
        // The network is cut and the site stopped before the relaunch, so the Downloads screen
        // must come from local state.
        network(internet = false)
        site.stop()
        launch()
        see("Downloads", "Open saved · FreshOil5", "Sign out")
        click("Open saved · FreshOil5")
        see("FreshOil5", "Downloaded video")
        until("offline playback") { player.isPlaying }
    }
}
