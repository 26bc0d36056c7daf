/*
 * Tests PlaybackSessionClient against a JDK HttpServer on a free loopback port. The handler
 * records every request's URI, Authorization header and body, then replies with whatever the
 * replaceable answer function returns for the parsed request body. By default answer builds a
 * valid session for the requested content, and tests swap in problem answers, mismatched sessions
 * or playlist and configuration documents. Results come back on the main looper, so await idles it
 * until the callback fires.
 */
package com.bradavio.drmx.player

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackSessionClientTest {
    private class Request(val uri: String, val authorization: String?, val body: String)

    /**
     * Port 0 lets the system pick a free port, which site reads back after binding.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val site get() = "http://localhost:${server.address.port}"
    /**
     * Synchronized because the server's handler threads append while the test thread reads.
     */
    private val requests = Collections.synchronizedList(mutableListOf<Request>())
    /**
     * The default answer echoes the requested contentId, so the session matches the request.
     */
    private var answer: (JSONObject) -> Pair<Int, String> = { 200 to session(it.getString("contentId")).toString() }
    private val client = PlaybackSessionClient()
    /**
     * L1 with height 1080, while the served session caps at 720; the test checks that the session
     * keeps the backend's 720.
     */
    private val caps = PlaybackPlatformCapabilities("android", listOf("widevine"), listOf("dash"), 1080, false, false, "L1", null, "1.0", null)

    @Before
    fun start() {
        // The "/" context catches every path, and an empty body, as on a GET, is parsed as {}
        // because JSONObject("") throws.
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += Request(exchange.requestURI.toString(), exchange.requestHeaders.getFirst("Authorization"), body)
            val (status, text) = answer(JSONObject(body.ifEmpty { "{}" }))
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() {
        client.close()
        server.stop(0)
    }

    private fun auth(value: String) = JSONObject().put("headerName", "Authorization").put("scheme", "Bearer").put("value", value)

    /**
     * Builds a response in the session contract, with all URLs on this server and each nested
     * block carrying its own authorization.
     */
    private fun session(contentId: String, system: String = "widevine", manifest: String = "$site/media/$contentId/manifest.mpd") = JSONObject()
        .put("contentId", contentId).put("drmSystem", system).put("manifestUrl", manifest)
        .put("policy", JSONObject().put("maximumHeight", 720))
        .put("drm", JSONObject().put("system", system).put("licenseServerUrl", "$site/api/drmx/license").put("authorization", auth("license")))
        .put("release", JSONObject().put("method", "POST").put("url", "$site/release").put("authorization", auth("session")))
        .put("heartbeat", JSONObject().put("url", "$site/heartbeat").put("authorization", auth("session")))

    /**
     * Up to 500 rounds of 10 ms, idling the main looper so posted callbacks run.
     */
    private fun <T> await(start: ((Result<T>) -> Unit) -> Unit): Result<T> {
        var result: Result<T>? = null
        start { result = it }
        repeat(500) {
            result?.let { return it }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("No callback")
    }

    /**
     * The body checks below show "phone" sent as platformCapabilities.deviceClass.
     */
    private fun stream(contentId: String = "movie") = await { done ->
        client.createStreamingSession("$site/api/drmx/app/playback-session", contentId, caps, "vod", mapOf("Authorization" to "Bearer site"), "phone") { done(it) }
    }

    /**
     * The cast fails the test if the call succeeded or failed with another exception type.
     */
    private fun problem() = stream().exceptionOrNull() as PlaybackSessionException

    @Test
    fun streamingSessionIsCreatedFromTheContract() {
        val session = stream().getOrThrow()
        assertEquals(720, session.maximumHeight)
        assertEquals("license", session.drm.authorization.value)
        assertEquals("$site/heartbeat", session.heartbeat?.url)
        val sent = requests.single()
        assertEquals("Bearer site", sent.authorization)
        val body = JSONObject(sent.body)
        assertEquals("widevine", body.getString("drmSystem"))
        assertEquals("streaming", body.getString("playbackMode"))
        assertEquals("phone", body.getJSONObject("platformCapabilities").getString("deviceClass"))
    }

    @Test
    fun problemAnswersBecomeExceptions() {
        // A 409 problem body maps code to code and title to message, keeps the status and is not
        // retryable.
        answer = { 409 to """{"code":"online_stream_limit","title":"Two streams are in use."}""" }
        problem().run {
            assertEquals("online_stream_limit", code)
            assertEquals("Two streams are in use.", message)
            assertEquals(409, httpStatus)
            assertFalse(retryable)
        }
        // A non-JSON 503 gets the code playback_session_unavailable and is retryable.
        answer = { 503 to "busy" }
        problem().run { assertEquals("playback_session_unavailable", code); assertTrue(retryable) }
        // A body that says retryable false is not retryable, even on a 500.
        answer = { 500 to """{"code":"broken","title":"t","retryable":false}""" }
        assertFalse(problem().retryable)
    }

    @Test
    fun mismatchedSessionsAndEndpointsAreRefused() {
        // Each of these fails with IllegalArgumentException in the Result: a wrong contentId, a
        // wrong drmSystem, a wrong drm.system, or a manifest over plain http on a remote host.
        val bad = listOf(
            session("other"),
            session("movie", "wiseplay"),
            session("movie").apply { getJSONObject("drm").put("system", "wiseplay") },
            session("movie", manifest = "http://cdn.example/movie.mpd"),
        )
        for (answerBody in bad) {
            answer = { 200 to answerBody.toString() }
            assertTrue(stream().exceptionOrNull() is IllegalArgumentException)
        }
        // The same remote manifest over https is accepted.
        answer = { 200 to session("movie", manifest = "https://cdn.example/movie.mpd").toString() }
        assertTrue(stream().isSuccess)
        // These endpoints are refused at call time: plain http to a remote host, ftp, user info, a
        // fragment, and no scheme.
        for (endpoint in listOf("http://example.com/s", "ftp://localhost/s", "https://user@example.com/s", "https://example.com/s#f", "example.com/s")) {
            assertThrows(IllegalArgumentException::class.java) { client.createStreamingSession(endpoint, "movie", caps) {} }
        }
    }

    @Test
    fun contentIdIsLimitedTo200Utf8Bytes() {
        // "é" is 2 UTF-8 bytes, so 100 of them make 200 bytes and pass, 101 make 202 and are
        // refused at call time, and a blank ID is refused too.
        assertTrue(stream("é".repeat(100)).isSuccess)
        assertThrows(IllegalArgumentException::class.java) { stream("é".repeat(101)) }
        assertThrows(IllegalArgumentException::class.java) { stream(" ") }
    }

    @Test
    fun playlistAndPlayerConfigurationAreParsed() {
        // The platform is sent as a query parameter, and a playlist with a repeated contentId is a
        // failure.
        fun playlist() = await { done -> client.playlist("$site/api/drmx/app/playlist", "android", emptyMap(), done) }
        answer = { 200 to """{"contractVersion":1,"items":[{"contentId":"a","title":"A"},{"contentId":"b","title":"B","contentType":"live"}]}""" }
        assertEquals(listOf(DrmXPlaylistItem("a", "A"), DrmXPlaylistItem("b", "B", "live")), playlist().getOrThrow())
        assertEquals("/api/drmx/app/playlist?platform=android", requests.last().uri)
        answer = { 200 to """{"contractVersion":1,"items":[{"contentId":"a","title":"A"},{"contentId":"a","title":"B"}]}""" }
        assertTrue(playlist().isFailure)

        // The configuration comes back as the raw JSONObject, and contractVersion 2 is a failure.
        fun configuration() = await { done -> client.playerConfiguration("$site/api/drmx/app/player-configuration", "movie", caps, emptyMap(), done) }
        answer = { 200 to """{"contractVersion":1,"theme":{"accent":"#E8C792"}}""" }
        assertEquals("#E8C792", configuration().getOrThrow().getJSONObject("theme").getString("accent"))
        answer = { 200 to """{"contractVersion":2}""" }
        assertTrue(configuration().isFailure)
    }
}
