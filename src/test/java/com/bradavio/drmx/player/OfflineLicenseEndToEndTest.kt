/*
 * Runs DrmXOfflineManager and PlaybackSessionClient end to end against CustomerSite, which issues
 * tokens, sells content and serves the license and session endpoints. Each test signs in and buys
 * MOVIE first, then drives the manager through acquiring, checking, renewing, preparing and
 * releasing a license, moving time with site.advance. Callbacks are posted to the main looper, so
 * await polls for the result while advancing the Robolectric main looper. Key set IDs and device
 * key set counts show when new keys were fetched or dropped.
 */
package com.bradavio.drmx.player

import android.media.MediaDrm
import android.os.Looper
import android.util.DisplayMetrics
import com.bradavio.drmx.stubs.device.WidevineModuleShadow
import com.bradavio.drmx.stubs.site.CustomerSite
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** DrmXOfflineManager and PlaybackSessionClient against the site, license and Widevine stand-ins. */
@RunWith(RobolectricTestRunner::class)
class OfflineLicenseEndToEndTest {
    private val site = CustomerSite.start(httpsPort = null)
    private val offlineUrl = "${site.url}/api/drmx/offline-license-session"
    private lateinit var token: String
    private lateinit var orderId: String
    private lateinit var manager: DrmXOfflineManager
    /**
     * A getter, so each use reads the token set in signInAndBuy.
     */
    private val headers get() = mapOf("Authorization" to "Bearer $token")

    @Before
    fun signInAndBuy() {
        // The Widevine shadow reads the site's clock, so site.advance ages licenses on the device
        // in step with the site.
        WidevineModuleShadow.clock = site::now
        token = post("/api/app/login", JSONObject().put("email", CustomerSite.DEMO_EMAIL)
            .put("password", CustomerSite.PASSWORD).put("installation", "phone-1").put("platform", "android")).getString("token")
        orderId = post("/api/app/checkout", JSONObject().put("offer", "buy").put("contentId", MOVIE).put("requestId", "r1")).getString("")
        manager = DrmXOfflineManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        manager.close()
        site.stop()
    }

    /** A call of the site's own app API; GET without a body. */
    private fun post(path: String, body: JSONObject?): JSONObject {
        val connection = URL(site.url + path).openConnection() as HttpURLConnection
        if (::token.isInitialized) connection.setRequestProperty("Authorization", "Bearer $token")
        body?.let { connection.doOutput = true; connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        return JSONObject(connection.inputStream.use { it.readBytes().decodeToString() })
    }

    /**
     * No mobile cap is given, so the height passes through customerMaximumHeight unchanged and is
     * then capped by the device's Widevine security level.
     */
    private fun caps(height: Int) = WidevineCapabilities.playbackCapabilities("android", DisplayMetrics(), maximumHeight = height)

    /**
     * Polls up to 3000 times, about 30 seconds, advancing the main looper 10 ms per round so
     * posted callbacks can run and set result.
     */
    private fun <T> await(start: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        start { result = it }
        repeat(3000) {
            result?.let { return it }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        throw AssertionError("No callback")
    }

    private fun license(start: (DrmXOfflineLicenseCallback) -> Unit) =
        await<DrmXOfflineLicenseInfo> { done -> start(DrmXOfflineLicenseCallback { done(it) }) }

    private fun acquire(height: Int = 720) = license { manager.acquireLicense(offlineUrl, MOVIE, caps(height), headers, it) }.getOrThrow()

    private fun prepare() = license { manager.prepareLicense(offlineUrl, MOVIE, caps(720), headers, callback = it) }

    /**
     * Every !! throws if the playback item lacks a local configuration, a DRM configuration or a
     * key set ID.
     */
    private fun keySetId() = manager.createPlayback(MOVIE).mediaItem.localConfiguration!!.drmConfiguration!!.keySetId!!

    /**
     * Counts the offline key sets the Widevine MediaDrm holds, then releases the MediaDrm.
     */
    private fun deviceKeySets() = MediaDrm(WIDEVINE).run { offlineLicenseKeySetIds.size.also { release() } }

    /**
     * Expects a usable license with about days × DAY remaining within 60, and the playback time
     * within 60 of the license time.
     */
    private fun assertLasts(days: Double, info: DrmXOfflineLicenseInfo) {
        assertEquals(DrmXOfflineLicenseState.USABLE, info.state)
        assertEquals((days * DAY).toLong().toDouble(), info.licenseDurationRemainingSeconds!!.toDouble(), 60.0)
        assertEquals(info.licenseDurationRemainingSeconds!!.toDouble(), info.playbackDurationRemainingSeconds!!.toDouble(), 60.0)
    }

    @Test
    fun acquiredLicenseIsCheckedRenewedNearExpiryAndKeptWithoutCalls() {
        assertLasts(30.0, acquire())
        // A second acquire for content already held is refused at call time, before any callback.
        assertThrows(IllegalArgumentException::class.java) { manager.acquireLicense(offlineUrl, MOVIE, caps(720), headers) {} }
        // After 29.5 of the 30 days, the check reports 0.5 days left, and prepare renews back to a
        // full 30.
        site.advance(29 * DAY + DAY / 2)
        assertLasts(0.5, license { manager.checkLicense(MOVIE, it) }.getOrThrow())
        assertLasts(30.0, prepare().getOrThrow())
        // With the purchase taken back, any call to the site fails: a fresh license is still returned.
        post("/api/app/delete-order", JSONObject().put("orderId", orderId))
        assertLasts(30.0, prepare().getOrThrow())
        // Renewing after the order is deleted fails with no_access and keeps the stored license at
        // 720.
        val refused = license { manager.renewLicense(offlineUrl, MOVIE, caps(720), headers, it) }.exceptionOrNull()
        assertEquals("no_access", (refused as PlaybackSessionException).code)
        assertEquals(720, manager.getStoredLicense(MOVIE)!!.maximumHeight)
    }

    @Test
    fun widerPolicyAcquiresNewKeysAndBoundsPlaybackHeight() {
        acquire(720)
        // Playback at the license's 720 works, but 1080 is refused at call time.
        assertEquals(720, manager.createPlayback(MOVIE, selectedHeight = 720).selectedHeight)
        assertThrows(IllegalArgumentException::class.java) { manager.createPlayback(MOVIE, selectedHeight = 1080) }
        val keys = keySetId()
        // Renewing at the same height keeps the key set, while widening to 1080 fetches new keys
        // that then allow 1080 playback.
        val renewed = license { manager.renewLicense(offlineUrl, MOVIE, caps(720), headers, it) }.getOrThrow()
        assertEquals(720, renewed.maximumHeight)
        assertTrue(keys.contentEquals(keySetId()))
        val widened = license { manager.renewLicense(offlineUrl, MOVIE, caps(1080), headers, it) }.getOrThrow()
        assertEquals(1080, widened.maximumHeight)
        assertFalse(keys.contentEquals(keySetId()))
        assertEquals(1080, manager.createPlayback(MOVIE, selectedHeight = 1080).selectedHeight)
    }

    @Test
    fun expiredLicenseIsRecovered() {
        acquire()
        val keys = keySetId()
        // 31 days exceed the 30-day license, so the check reports EXPIRED, and prepare gets a new
        // license with a different key set.
        site.advance(31 * DAY)
        assertEquals(DrmXOfflineLicenseState.EXPIRED, license { manager.checkLicense(MOVIE, it) }.getOrThrow().state)
        assertLasts(30.0, prepare().getOrThrow())
        assertFalse(keys.contentEquals(keySetId()))
    }

    @Test
    fun releaseAndLocalRemovalForgetTheLicenseOnTheDevice() {
        acquire()
        // A release through the site and a local-only removal both end RELEASED, delete the stored
        // entry and leave no key sets on the device.
        val released = license { manager.releaseLicense(offlineUrl, MOVIE, caps(720), headers, it) }.getOrThrow()
        assertEquals(DrmXOfflineLicenseState.RELEASED, released.state)
        assertNull(manager.getStoredLicense(MOVIE))
        assertEquals(0, deviceKeySets())
        acquire()
        assertEquals(DrmXOfflineLicenseState.RELEASED, license { manager.removeLocalLicense(MOVIE, it) }.getOrThrow().state)
        assertNull(manager.getStoredLicense(MOVIE))
        assertEquals(0, deviceKeySets())
    }

    @Test
    fun streamingSessionIsCheckedAndReleasedThroughItsUrls() {
        val client = PlaybackSessionClient()
        // The extra X-DRMX-Playback-Id header is sent along with the bearer token.
        val session = await<PlaybackSession> { done ->
            client.createStreamingSession("${site.url}/api/drmx/app/playback-session", MOVIE, caps(720),
                customerAuthenticationHeaders = headers + ("X-DRMX-Playback-Id" to "stream-1")) { done(it) }
        }.getOrThrow()
        // After release the session no longer checks active, and the site's account lists no
        // online sessions.
        assertTrue(await<Boolean> { client.checkActive(session, it) }.getOrThrow())
        assertTrue(await<Boolean> { client.release(session, it) }.getOrThrow())
        assertFalse(await<Boolean> { client.checkActive(session, it) }.getOrThrow())
        assertEquals(0, post("/api/app/account", null).getJSONArray("onlineSessions").length())
        client.close()
    }

    private companion object {
        const val MOVIE = "FreshOil5"
        const val DAY = CustomerSite.DAY
        val WIDEVINE = DrmXDrmSystem.WIDEVINE.uuid
    }
}
