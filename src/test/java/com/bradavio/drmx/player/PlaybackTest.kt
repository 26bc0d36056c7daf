/*
 * Runs the universal player and the offline video against a customer site started in-process,
 * checking streaming access, track limits, stream heartbeats and the offline download lifecycle.
 * Each test instance starts the site and signs in while its properties are set up, so the token
 * already exists when a test begins, and the site is stopped after every test. `call` posts JSON
 * and reads the error stream for codes of 300 and up, so refusals still parse as JSON. `until`
 * advances the main looper and then sleeps briefly in real time, because player callbacks arrive
 * on the main looper while the site answers on other threads.
 */
package com.bradavio.drmx.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.bradavio.drmx.stubs.site.CustomerSite
import com.bradavio.drmx.subscription.MovieDownloadSelection
import com.bradavio.drmx.subscription.OfflineVideo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * No HTTPS port is given; the endpoint and every call below build on site.url.
     */
    private val site = CustomerSite.start(httpsPort = null)
    private val context = RuntimeEnvironment.getApplication()
    private val endpoint = "${site.url}/api/drmx/app/playback-session"
    /**
     * The item both tests play: the "subscribe" checkout grants its access, while FreshOil5 in the
     * first test is refused.
     */
    private val movie = DrmXPlaylistItem("4K_1_Thetestdata5", "Included")
    /**
     * Runs during construction, so `site` must be declared above this line; otherwise `call` would
     * read it before it is set.
     */
    private val token = call("/api/app/login", JSONObject().put("email", CustomerSite.VIEWER_EMAIL)
        .put("password", CustomerSite.PASSWORD).put("installation", "device-1")).getString("token")

    @After
    fun stopSite() = site.stop()

    /**
     * Setting doOutput makes HttpURLConnection send a POST carrying the JSON body.
     */
    private fun call(path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val connection = URL(site.url + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (connection.responseCode < 300) connection.inputStream else connection.errorStream).reader().readText())
    }

    /**
     * 4,000 rounds of 10 ms on the looper clock plus 2 ms of real sleep give about 40 s of app
     * time before the test fails.
     */
    private fun until(condition: () -> Boolean) {
        repeat(4_000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        fail("Timed out")
    }

    /**
     * The stream id is the X-DRMX-Playback-Id value that the authentication provider sends with
     * the session request.
     */
    private fun streaming(id: String) = call("/api/app/stream-heartbeat", JSONObject().put("streamId", id), token).getBoolean("active")

    @Test
    fun universalPlayerStreamsWithTheProvidersHeadersAndReleasesOnStop() {
        call("/api/app/checkout", JSONObject().put("offer", "subscribe").put("requestId", "order-1"), token)
        // The provider answers at once through `done` and returns null; "stream-1" becomes the id
        // that `streaming` polls on the site.
        val player = DrmXUniversalPlayer(DrmXUniversalPlayerView(context), endpoint, "scope", DrmXPlayerConfiguration.singleVideo(),
            authenticationProvider = { _, done -> done(Result.success(mapOf("Authorization" to "Bearer $token", "X-DRMX-Playback-Id" to "stream-1"))); null })
        val events = mutableListOf<String>()
        val errors = mutableListOf<String>()
        player.core.setOnEvent { events += it.name }
        player.setOnError { code, _ -> errors += code }
        // Not rented: the site refuses the session.
        player.loadPlaylist(listOf(DrmXPlaylistItem("FreshOil5", "Rental"), movie))
        player.play()
        // FreshOil5 comes first in the queue, so the single refusal, "no_access", comes from it.
        until { errors.isNotEmpty() }
        assertEquals(listOf("no_access"), errors)

        player.loadPlaylist(listOf(movie))
        player.play()
        until { "play" in events }
        // The 720 cap reported in playbackInfo must also reach the Media3 track selection
        // parameters.
        val exo = player.core.getMedia3Player()
        assertEquals(720, player.core.playbackInfo!!.maximumHeight)
        assertEquals(720, exo.trackSelectionParameters.maxVideoHeight)
        assertTrue(streaming("stream-1"))
        player.stop()
        // Polled, because the stream is released on the site after stop returns.
        until { !streaming("stream-1") }
        // One "error" from the refused load, then "play" and "stop" from the second load.
        assertEquals(listOf("error", "play", "stop"), events)
        player.close()
    }

    @Test
    fun offlineVideoDownloadsRenewsPlaysWithoutTheSiteAndRemoves() {
        call("/api/app/checkout", JSONObject().put("offer", "subscribe").put("requestId", "order-1"), token)
        // The scope keys both the download files and the stored license that are checked at the
        // end.
        val scope = DrmXStorageScope.create(endpoint, "test", "viewer")
        // The download manager waits for a validated network.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // The download manager starts only once the network has the INTERNET and VALIDATED
        // capabilities.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val offline = OfflineVideo(context, scope, "${site.url}/api/drmx/offline-license-session", movie.contentId) {
            mapOf("Authorization" to "Bearer $token")
        }
        val states = mutableSetOf<String?>()
        // Asks for 360 lines; the offline playback below checks that height.
        offline.download(movie, MovieDownloadSelection(360, "2"))
        // Every polled state is kept so the next assertion can see that a "Downloading …" state
        // appeared before "Downloaded".
        until { offline.state(movie.contentId).also { states += it } == "Downloaded" }
        assertTrue(states.toString(), states.any { it?.startsWith("Downloading ") == true })
        var renewed: Result<Unit>? = null
        offline.renew { renewed = it }
        until { renewed != null }
        assertTrue(renewed!!.isSuccess)

        // With the site stopped, playback has to use only the downloaded media and the stored
        // license.
        site.stop()
        val player = DrmXUniversalPlayer(DrmXUniversalPlayerView(context), endpoint, scope, DrmXPlayerConfiguration.singleVideo(),
            offlineMediaCore = offline.mediaCore(scope), offlineDelegate = offline)
        val events = mutableListOf<String>()
        player.core.setOnEvent { events += it.name }
        player.setOnError { code, message -> fail("$code $message") }
        player.loadPlaylist(listOf(movie))
        // Offline mode is switched on before play, so the offline media core serves the item.
        player.setOfflineMode(true)
        player.play()
        until { "play" in events }
        assertEquals(360, player.core.getMedia3Player().videoFormat?.height)
        player.close()

        var removed: Result<Unit>? = null
        offline.remove(movie) { removed = it }
        until { removed != null }
        assertFalse(offline.isDownloaded(movie.contentId))
        // After removal, no .exo files remain under the scope's download directory.
        assertTrue(File(context.filesDir, "downloads/$scope").walk().none { it.name.endsWith(".exo") })
        offline.close()
        // A new manager over the same namespace finds no license once the offline video has
        // removed and closed it.
        assertNull(DrmXOfflineManager(context, storageNamespace = scope).getStoredLicense(movie.contentId))
    }
}
