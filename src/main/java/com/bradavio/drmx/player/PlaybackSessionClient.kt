/*
 * Talks to a customer backend over HTTP(S) JSON to create streaming and offline DRM playback
 * sessions, release them, poll their heartbeat, and fetch player configuration and playlists. Each
 * public call checks its arguments on the calling thread and then hands a closure to
 * PlaybackSessionTasks, which runs it on the executor and delivers results through
 * callbackHandler. Every closure goes through request for the network exchange, and a non-2xx
 * status becomes a PlaybackSessionException via parseProblem. Session responses are checked
 * against what was requested before they reach the callback, and close shuts the task runner down.
 */
package com.bradavio.drmx.player

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class PlaybackSessionClient(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val callbackHandler: Handler = Handler(Looper.getMainLooper()),
) : AutoCloseable {
    /**
     * Completions are forwarded with callbackHandler.post, so callbacks run on that handler's
     * looper, which is the main thread unless another handler is injected.
     */
    private val tasks = PlaybackSessionTasks(executor) { callback -> callbackHandler.post(callback) }

    /**
     * Public entry point that fixes deviceClass to null, so the JSON sent has no deviceClass key.
     */
    fun createStreamingSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        contentType: String = "vod",
        customerAuthenticationHeaders: Map<String, String> = emptyMap(),
        callback: PlaybackSessionCallback,
    ) {
        createStreamingSession(
            endpoint,
            contentId,
            capabilities,
            contentType,
            customerAuthenticationHeaders,
            null,
            callback,
        )
    }

    /**
     * The require checks below run before anything is queued, so bad arguments throw
     * IllegalArgumentException straight to the caller instead of reaching the callback.
     */
    internal fun createStreamingSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        contentType: String,
        customerAuthenticationHeaders: Map<String, String>,
        deviceClass: String?,
        callback: PlaybackSessionCallback,
    ) {
        // The limit counts UTF-8 bytes, not characters: 100 two-byte characters make 200 bytes and
        // pass, while 101 make 202 and are rejected.
        require(contentId.isNotBlank() && contentId.toByteArray().size <= 200) {
            "Provide a Content ID between 1 and 200 UTF-8 bytes."
        }
        require(contentType in setOf("vod", "live")) {
            "Use vod or live as the content type."
        }
        // The DRM system is resolved up front, so capabilities it cannot map fail on the caller
        // thread, and the same wire name is later compared with the response.
        val system = DrmXDrmSystem.fromCapabilities(capabilities)
        val uri = validateHttpsEndpoint(endpoint)
        tasks.submit(
            operation = {
            val body = JSONObject()
                .put("deviceSdk", true)
                .put("contentId", contentId)
                .put("contentType", contentType)
                .put("drmSystem", system.wireName)
                .put("playbackMode", "streaming")
                .put("platformCapabilities", capabilities.toJson().put("deviceClass", deviceClass))
                .toString()
            val response = request(uri.toURL(), body, customerAuthenticationHeaders)
            if (response.status !in 200..299) throw parseProblem(response)
            PlaybackSessionJson.parse(response.body).also { session ->
                require(session.contentId == contentId) { "The session Content ID did not match the request." }
                // The top-level drmSystem and the nested drm.system must both equal the requested
                // system.
                require(session.drmSystem == system.wireName && session.drm.system == system.wireName) {
                    "The DRM system returned by the server must match the requested system."
                }
                // release() later sends exactly this authorization value as a header, so a session
                // without a POST method or with a blank value is refused here.
                require(session.release.method.equals("POST", ignoreCase = true) && session.release.authorization.value.isNotBlank()) {
                    "The Android SDK requires the Contract v1 release method."
                }
                // Every URL the player will contact later passes the same scheme and host rule as
                // the request endpoint.
                validateHttpsEndpoint(session.manifestUrl)
                validateHttpsEndpoint(session.drm.licenseServerUrl)
                validateHttpsEndpoint(session.release.url)
                session.heartbeat?.let { validateHttpsEndpoint(it.url) }
            }
        },
            callback = callback::complete,
        )
    }

    fun createOfflineLicenseSession(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        operation: OfflineLicenseOperation,
        offlineLicenseId: String? = null,
        customerAuthenticationHeaders: Map<String, String> = emptyMap(),
        callback: OfflineLicenseSessionCallback,
    ) {
        require(contentId.isNotBlank() && contentId.toByteArray().size <= 200) {
            "Provide a Content ID between 1 and 200 UTF-8 bytes."
        }
        // Offline licenses need persistent state in the capabilities, which is why the plain
        // streaming capabilities are refused.
        require(capabilities.persistentState) { "Use WidevineCapabilities.offlinePlaybackCapabilities() for offline licenses." }
        require(capabilities.clientPlatform.lowercase() in listOf("android", "android-phone", "android-tablet")) {
            "Offline DRM is supported on Android phones and tablets only."
        }
        // Only ACQUIRE may omit the stored id. RENEW or RELEASE with a null or blank id throws
        // before any request is made.
        require(operation == OfflineLicenseOperation.ACQUIRE || !offlineLicenseId.isNullOrBlank()) {
            "Renew and release require the stored offlineLicenseId."
        }
        val system = DrmXDrmSystem.fromCapabilities(capabilities)
        val uri = validateHttpsEndpoint(endpoint)
        tasks.submit(
            operation = {
            val body = JSONObject()
                .put("deviceSdk", true)
                .put("contentId", contentId)
                .put("contentType", "vod")
                .put("drmSystem", system.wireName)
                .put("playbackMode", "offline")
                .put("operation", operation.wireValue)
                .put("offlineLicenseId", offlineLicenseId ?: JSONObject.NULL)
                .put("platformCapabilities", capabilities.toJson())
                .toString()
            val response = request(uri.toURL(), body, customerAuthenticationHeaders)
            if (response.status !in 200..299) throw parseProblem(response)
            OfflineLicenseSessionJson.parse(response.body).also { session ->
                require(session.contentId == contentId) { "The offline license Content ID did not match the request." }
                require(session.drmSystem == system.wireName && session.drm.system == system.wireName) {
                    "The offline DRM system must match the requested system."
                }
                // When no id was supplied (acquire), any id the server returns is accepted.
                // Otherwise it must equal the stored one.
                require(offlineLicenseId == null || session.offlineLicenseId == offlineLicenseId) {
                    "The offlineLicenseId did not match the stored license."
                }
                validateHttpsEndpoint(session.manifestUrl)
                validateHttpsEndpoint(session.drm.licenseServerUrl)
            }
        },
            callback = callback::complete,
        )
    }

    /**
     * The release is sent with an empty body, so request writes nothing. A non-2xx status yields
     * false rather than an error, and the default callback ignores the outcome.
     */
    fun release(session: PlaybackSession, callback: (Result<Boolean>) -> Unit = {}) {
        tasks.submit(
            cancelsPrevious = true,
            operation = {
            val response = request(
                validateHttpsEndpoint(session.release.url).toURL(),
                "",
                mapOf(session.release.authorization.headerName to "${session.release.authorization.scheme} ${session.release.authorization.value}"),
            )
            response.status in 200..299
        },
            callback = callback,
        )
    }

    /**
     * requireNotNull throws on the caller thread when the session has no heartbeat.
     */
    internal fun checkActive(session: PlaybackSession, callback: (Result<Boolean>) -> Unit) {
        val heartbeat = requireNotNull(session.heartbeat)
        tasks.submit(
            operation = {
            val response = request(
                validateHttpsEndpoint(heartbeat.url).toURL(),
                "",
                mapOf(heartbeat.authorization.headerName to "${heartbeat.authorization.scheme} ${heartbeat.authorization.value}"),
            )
            if (response.status == 401 || response.status == 403 || response.status == 410) false
            else if (response.status !in 200..299) throw parseProblem(response)
            else JSONObject(response.body).getBoolean("active")
        },
            callback = callback,
        )
    }

    override fun close() {
        tasks.close()
    }

    /**
     * The body carries only contentId and capabilities, and the response is accepted only when
     * contractVersion is exactly 1.
     */
    fun playerConfiguration(
        endpoint: String,
        contentId: String,
        capabilities: PlaybackPlatformCapabilities,
        viewerHeaders: Map<String, String>,
        callback: (Result<JSONObject>) -> Unit
    ) {
        val uri = validateHttpsEndpoint(endpoint).toURL()
        tasks.submit(operation = {
            val response = request(uri, JSONObject().put("contentId", contentId).put("platformCapabilities", capabilities.toJson()).toString(), viewerHeaders)
            if (response.status !in 200..299) throw parseProblem(response)
            JSONObject(response.body).also { require(it.getInt("contractVersion") == 1) }
        }, callback = callback)
    }

    fun playlist(
        endpoint: String,
        platform: String,
        viewerHeaders: Map<String, String>,
        callback: (Result<List<DrmXPlaylistItem>>) -> Unit
    ) {
        // The platform is limited to 1 to 40 lowercase letters or hyphens, so it can be appended
        // to the query without encoding.
        require(platform.matches(Regex("[a-z-]{1,40}")))
        val uri = validateHttpsEndpoint(endpoint)
        val url = URL("$uri${if (uri.query == null) "?" else "&"}platform=$platform")
        tasks.submit(operation = {
            val response = request(url, "", viewerHeaders, "GET")
            if (response.status !in 200..299) throw parseProblem(response)
            val root = JSONObject(response.body)
            require(root.getInt("contractVersion") == 1)
            val items = root.getJSONArray("items")
            require(items.length() <= 500)
            List(items.length()) { index ->
                items.getJSONObject(index).let {
                    DrmXPlaylistItem(
                        it.getString("contentId"),
                        it.getString("title"),
                        it.optString("contentType", "vod"),
                    )
                }
            }.also { DrmXPlaylist(it) }
        }, callback = callback)
    }

    private fun request(
        url: URL,
        body: String,
        headers: Map<String, String>,
        method: String = "POST",
    ): HttpResponse {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            // Redirects are not followed, so a 3xx comes back as its own status and callers treat
            // it as a failure because it is outside 200..299.
            connection.instanceFollowRedirects = false
            // Output is enabled only for POST, so GET requests such as the playlist send no body.
            connection.doOutput = method == "POST"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            headers.forEach { (name, value) ->
                require(name.matches(Regex("[A-Za-z0-9-]{1,64}")) && !value.contains('\r') && !value.contains('\n'))
                // The check is case-insensitive, so any casing of these credential headers is
                // rejected before it is set on the connection.
                require(!name.equals("X-DRMX-Client-Id", ignoreCase = true) && !name.equals("X-DRMX-Client-Secret", ignoreCase = true)) {
                    "DRM-X Site Key and Access Key must remain on the customer backend."
                }
                connection.setRequestProperty(name, value)
            }
            // An empty body means nothing is written, so release and heartbeat POSTs go out with
            // no content.
            if (body.isNotEmpty()) {
                connection.outputStream.use { output -> output.write(body.toByteArray(StandardCharsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The error stream is used for 4xx and 5xx and may be null, in which case the body
            // becomes an empty string.
            val stream = if (status in 200..399) connection.inputStream else connection.errorStream
            val data = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) {
                        break
                    }
                    // The body is capped at 1 MiB (1,048,576 bytes). With 1,045,000 bytes already
                    // read, a full 8,192-byte chunk would exceed the cap and throw
                    // IllegalArgumentException, which is not converted below because only
                    // IOException is caught.
                    require(output.size() + count <= 1_048_576)
                    output.write(buffer, 0, count)
                }
                // Decoding happens only after all bytes are collected, so multi-byte UTF-8
                // characters split across reads stay intact.
                output.toString(Charsets.UTF_8.name())
            } ?: ""
            return HttpResponse(status, data)
        } catch (error: IOException) {
            throw PlaybackSessionException(
                "playback_session_unavailable",
                "The customer playback endpoint is unavailable.",
                retryable = true,
                cause = error,
            )
        } finally {
            // The connection is disconnected on success and on every exception path.
            connection.disconnect()
        }
    }

    private fun validateHttpsEndpoint(value: String): URI {
        // A malformed string makes the URI constructor throw URISyntaxException before the scheme
        // and host checks run.
        val uri = URI(value)
        // Plain HTTP is accepted only for local development hosts.
        require(
            uri.scheme == "https" ||
                (uri.scheme == "http" && (uri.host == "localhost" || uri.host == "10.0.2.2")),
        ) {
            "Use HTTPS for the customer playback endpoint."
        }
        // A relative URI has no host and is rejected here, as are URIs carrying user info or a
        // fragment.
        require(uri.userInfo == null && uri.host != null && uri.fragment == null) {
            "Use an absolute playback endpoint without user info or fragments."
        }
        return uri
    }

    private fun parseProblem(response: HttpResponse): PlaybackSessionException {
        // A body that is not a JSON object leaves problem null, and every field falls back to its
        // default.
        val problem = runCatching { JSONObject(response.body) }.getOrNull()
        return PlaybackSessionException(
            code = problem?.optString("code")?.takeIf { it.isNotBlank() } ?: "playback_session_unavailable",
            problemDetail = problem?.optString("title")?.takeIf { it.isNotBlank() }
                ?: "The customer backend did not authorize playback.",
            httpStatus = response.status,
            retryable = problem?.optBoolean("retryable", response.status >= 500)
                ?: (response.status >= 500),
            requestId = problem?.optString("requestId")?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Pairs the status code with the decoded body text, which is empty when no stream was
     * available.
     */
    private data class HttpResponse(val status: Int, val body: String)
}
