// Stand-in for the customer site: the MovieStudio backend (accounts, movies, orders, rentals,
// subscriptions, online streams, download devices) with its DRM-X session endpoints, its license URL
// (the device stand-in's LicenseService) and its DASH media, from in-memory state. HTTP and HTTPS
// (a self-signed certificate made at start) on com.sun.net.httpserver; see SiteServer.kt.
package com.bradavio.drmx.stubs.site

import com.bradavio.drmx.stubs.device.LicenseGrant
import com.bradavio.drmx.stubs.device.LicenseRefused
import com.bradavio.drmx.stubs.device.LicenseService
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CustomerSite private constructor(private val drm: Boolean) {
    private class Movie(val id: String, val detail: String, val description: String, val subscriptionIncluded: Boolean)
    private class Order(val id: String, val requestId: String, val offer: String, val contentId: String?, val amountCents: Int, val createdAt: Long) {
        var firstPlayedAt = 0L
    }
    private class Account(val email: String, val password: String) {
        val viewerId = UUID.randomUUID().toString()
        val orders = mutableListOf<Order>()
        var autoRenew = false
        val streams = LinkedHashMap<String, Stream>()   // active streams by X-DRMX-Playback-Id
        val devices = LinkedHashMap<String, String>()   // download devices: installation -> label
    }
    private class Login(val token: String, val account: Account, val installation: String, val platform: String) {
        var state = ACTIVE
    }
    private class Stream(val id: String, val sessionId: String, val token: String, val login: Login, val contentId: String, val label: String) {
        var state = ACTIVE
    }
    private class Ticket(val login: Login, val contentId: String, val stream: Stream?, val release: Boolean)
    private class Access(val kind: String, val active: Boolean, val expiresAt: Long, val rental: Order?)
    internal class Reply(val status: Int, val type: String, val body: ByteArray)
    internal class SiteError(val status: Int, val code: String, val title: String) : Exception(title)

    private val lock = Any()
    @Volatile private var offset = 0L
    private val licenses = LicenseService { now() }
    private val movies = listOf(
        Movie("4K_1_Thetestdata5", "4K · Included with the monthly plan", "A test pattern feature in 4K. Included with MovieStudio monthly.", true),
        Movie("FreshOil5", "HD · Rent $3.99 · Buy $9.99", "A short feature to rent for 48 hours or to keep in your library.", false),
        Movie("WayMaker4k", "4K · Rent $3.99 · Buy $9.99", "A 4K feature to rent for 48 hours or to keep in your library.", false),
    ).associateBy { it.id }
    private val accounts = listOf(Account(DEMO_EMAIL, PASSWORD), Account(VIEWER_EMAIL, PASSWORD))
    private val logins = HashMap<String, Login>()
    private val sessions = HashMap<String, Stream>()   // by DRM-X session id
    private val tickets = HashMap<String, Ticket>()    // by license token
    private val random = SecureRandom()
    private var server: SiteServer? = null

    /** http://localhost:PORT */
    val url: String get() = "http://localhost:${server!!.httpPort}"
    /** https://developer.vendor.example when started on 443, else https://localhost:PORT; null without HTTPS. */
    val httpsUrl: String? get() = server!!.httpsPort?.let { if (it == 443) "https://$HOSTED_NAME" else "https://localhost:$it" }

    /** The site's clock in epoch seconds. */
    fun now(): Long = Instant.now().epochSecond + offset

    /** Sets the clock; subscriptions with autoRenew renew themselves as it passes paidUntil. */
    fun setNow(epochSeconds: Long) = synchronized(lock) {
        offset = epochSeconds - Instant.now().epochSecond
        accounts.forEach(::renew)
    }

    fun advance(seconds: Long) = setNow(now() + seconds)

    /** Runs [block] while API calls wait for their answer; media is still served. */
    fun <T> hold(block: () -> T): T = synchronized(lock, block)

    fun stop() {
        server?.stop()
    }

    internal fun answer(method: String, base: String, path: String, query: String?, headers: (String) -> String?, body: ByteArray): Reply {
        if (path.startsWith("/media/")) return Media.serve(path, movies.keys)
        return synchronized(lock) { api(Call(method, base, path, query, headers, body)) }
    }

    private class Call(val method: String, val base: String, val path: String, val query: String?, val header: (String) -> String?, val bytes: ByteArray) {
        val json: JSONObject by lazy {
            val text = String(bytes, Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrElse { fail(400, "invalid_request", "The request is not JSON.") }
        }
        val bearer: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    }

    private fun api(call: Call): Reply {
        val session = Regex("/api/drmx/app/sessions/([^/]+)/(release|heartbeat)").matchEntire(call.path)
        val route = call.method + " " + (if (session != null) "/api/drmx/app/sessions/*/" + session.groupValues[2] else call.path)
        val result: JSONObject = when (route) {
            "GET /api/app/demo" -> JSONObject().put("email", DEMO_EMAIL).put("password", PASSWORD)
            "POST /api/app/login" -> login(call.json)
            "GET /api/app/account" -> account(viewer(call).account, call.base)
            "POST /api/app/watch" -> watch(viewer(call), call.json)
            "POST /api/app/checkout" -> checkout(viewer(call).account, call.json)
            "POST /api/app/rental" -> rental(viewer(call).account, call.json)
            "POST /api/app/cancel-subscription" -> viewer(call).account.let { it.autoRenew = false; JSONObject().put("paidUntil", paidUntil(it)).put("autoRenew", false) }
            "POST /api/app/stop-stream" -> stopStream(viewer(call).account, call.json)
            "POST /api/app/stream-release" -> viewer(call).account.let { a -> a.streams[call.json.optString("streamId")]?.let { end(it, "released") }; JSONObject() }
            "POST /api/app/stream-heartbeat" -> viewer(call).account.let { a -> JSONObject().put("active", live(a).containsKey(call.json.optString("streamId"))) }
            "POST /api/app/delete-device" -> deleteDevice(viewer(call).account, call.json)
            "POST /api/app/delete-order" -> deleteOrder(viewer(call).account, call.json)
            "POST /api/app/logout" -> viewer(call).let { it.state = SIGNED_OUT; JSONObject() }
            "POST /api/drmx/app/playback-session" -> playbackSession(viewer(call), call)
            "POST /api/drmx/app/sessions/*/release" -> sessionCall(session!!.groupValues[1], call).let { end(it, "released"); JSONObject().put("released", true) }
            "POST /api/drmx/app/sessions/*/heartbeat" -> sessionCall(session!!.groupValues[1], call).let { JSONObject().put("active", live(it.login.account)[it.id] === it) }
            "POST /api/drmx/offline-license-session" -> offlineSession(viewer(call, offline = true), call)
            "POST /api/drmx/license" -> return license(call)
            "POST /api/drmx/app/player-configuration" -> playerConfiguration(viewer(call), call)
            "GET /api/drmx/app/playlist" -> playlist(viewer(call).account, call.query)
            else -> fail(404, "not_found", "This address is not part of the site.")
        }
        return Reply(200, "application/json", result.toString().toByteArray())
    }

    // Accounts and sign-in: one login (bearer token) per installation; a new one ends the earlier.
    private fun login(body: JSONObject): JSONObject {
        val installation = body.optString("installation").trim()
        if (installation.isEmpty()) fail(400, "invalid_request", "The installation is missing.")
        val account = accounts.firstOrNull { it.email.equals(body.optString("email").trim(), true) && it.password == body.optString("password") }
            ?: fail(401, "invalid_credentials", "Email or password is incorrect.")
        logins.values.filter { it.account === account && it.installation == installation && it.state == ACTIVE }.forEach { it.state = SIGNED_OUT }
        val login = Login(token(), account, installation, body.optString("platform", "android"))
        logins[login.token] = login
        return JSONObject().put("token", login.token).put("viewerId", account.viewerId)
    }

    private fun viewer(call: Call, offline: Boolean = false): Login {
        val login = call.bearer?.let { logins[it] }
        if (offline && login?.state == DEVICE_REMOVED) fail(403, "download_device_removed", "Downloads are disabled for this device. Sign in again to allow downloads.")
        if (login == null || login.state != ACTIVE) fail(401, "unauthorized", "Sign in again to continue.")
        renew(login.account)
        return login
    }

    private fun account(a: Account, base: String): JSONObject {
        val paid = paidUntil(a)
        val streams = live(a).values
        return JSONObject().put("email", a.email).put("active", now() < paid).put("paidUntil", paid).put("autoRenew", a.autoRenew)
            .put("usage", JSONObject().put("downloadDevices", a.devices.size).put("onlineStreams", streams.size)
                .put("plan", JSONObject().put("downloadDevices", DEVICE_LIMIT).put("onlineStreams", STREAM_LIMIT)))
            .put("onlineSessions", JSONArray(streams.map { JSONObject().put("", it.id).put("label", it.label).put("drm_system", "widevine").put("state", it.state).put("contentId", it.contentId) }))
            .put("downloadDevices", JSONArray(a.devices.map { (device, label) -> JSONObject().put("label", label).put("device", device) }))
            .put("orders", JSONArray(a.orders.map { order(it) }))
            .put("movies", JSONArray(movies.values.map { m ->
                JSONObject().put("", m.id).put("title", m.id).put("detail", m.detail).put("description", m.description)
                    .put("poster", "$base/media/${m.id}/poster.png").put("subscriptionIncluded", m.subscriptionIncluded).put("access", json(access(a, m)))
            }))
    }

    // Orders: rent 399, buy 999, subscribe 799 cents; requestId makes a checkout happen once.
    private fun checkout(a: Account, body: JSONObject): JSONObject {
        val requestId = body.optString("requestId")
        a.orders.firstOrNull { requestId.isNotEmpty() && it.requestId == requestId }?.let { return order(it) }
        val offer = body.optString("offer")
        val movie = if (offer == "subscribe") null else movie(body.optString("contentId"))
        when (offer) {
            "subscribe" -> a.autoRenew = true
            "rent", "buy" -> {
                if (movie!!.subscriptionIncluded) fail(409, "not_for_sale", "This movie is included with the monthly plan.")
                val access = access(a, movie)
                if (access.kind == "purchase") fail(409, "already_purchased", "This movie is already in your library.")
                if (offer == "rent" && access.active) fail(409, "already_rented", "Your rental of this movie is still active.")
            }
            else -> fail(400, "invalid_offer", "Choose rent, buy or subscribe.")
        }
        val created = Order(UUID.randomUUID().toString(), requestId, offer, movie?.id, PRICES.getValue(offer), now())
        a.orders += created
        return order(created)
    }

    private fun order(o: Order) = JSONObject().put("", o.id).put("offer", o.offer).put("amount_cents", o.amountCents)
        .put("contentId", o.contentId ?: JSONObject.NULL).put("createdAt", o.createdAt)

    /** Deleting an order takes back what it granted; the other orders still apply. */
    private fun deleteOrder(a: Account, body: JSONObject): JSONObject {
        val order = a.orders.firstOrNull { it.id == body.optString("orderId") } ?: fail(404, "order_not_found", "This order was not found.")
        a.orders.remove(order)
        if (order.offer == "subscribe" && paidUntil(a) <= now()) a.autoRenew = false
        return JSONObject()
    }

    /** A subscription runs 30 days from each subscribe order, or from the end of the time already paid. */
    private fun paidUntil(a: Account): Long =
        a.orders.filter { it.offer == "subscribe" }.sortedBy { it.createdAt }.fold(0L) { paid, o -> maxOf(paid, o.createdAt) + 30 * DAY }

    private fun renew(a: Account) {
        var paid = paidUntil(a)
        while (a.autoRenew && paid in 1..now()) {
            a.orders += Order(UUID.randomUUID().toString(), "renewal-$paid", "subscribe", null, PRICES.getValue("subscribe"), paid)
            paid += 30 * DAY
        }
    }

    // Access: a purchase, else the monthly plan for its movie, else the latest rental.
    private fun access(a: Account, m: Movie): Access {
        if (a.orders.any { it.offer == "buy" && it.contentId == m.id }) return Access("purchase", true, 0, null)
        val paid = paidUntil(a)
        if (m.subscriptionIncluded) return Access("subscription", now() < paid, paid, null)
        val rent = a.orders.lastOrNull { it.offer == "rent" && it.contentId == m.id } ?: return Access("", false, 0, null)
        val end = if (rent.firstPlayedAt > 0) rent.firstPlayedAt + RENTAL_WINDOW else rent.createdAt + START_WINDOW
        return Access("rental", now() < end, end, rent)
    }

    private fun json(access: Access): JSONObject {
        val now = now()
        val json = JSONObject().put("active", access.active).put("kind", access.kind).put("expiresAt", access.expiresAt).put("serverNow", now)
        access.rental?.let {
            json.put("rental", JSONObject().put("policyVersion", 2).put("orderId", it.id).put("startBy", it.createdAt + START_WINDOW)
                .put("firstPlayedAt", it.firstPlayedAt).put("playUntil", if (it.firstPlayedAt > 0) it.firstPlayedAt + RENTAL_WINDOW else 0).put("serverNow", now))
        }
        return json
    }

    private fun requireAccess(a: Account, m: Movie): Access = access(a, m).also {
        if (!it.active) fail(403, "no_access", when (it.kind) {
            "rental" -> "Rental expired. Rent this movie again to watch or download it."
            "subscription" -> "Subscription expired. Renew your subscription to watch or download this movie."
            else -> "Rent, buy, or subscribe to watch this movie."
        })
    }

    /** The app's receipt {contentId, orderId, firstPlayedAt} keeps the earliest first play; {contentId} only reads. */
    private fun rental(a: Account, body: JSONObject): JSONObject {
        val movie = movie(body.optString("contentId"))
        val first = body.optLong("firstPlayedAt", 0L)
        if (body.has("orderId") && first > 0) {
            val order = a.orders.firstOrNull { it.id == body.optString("orderId") && it.offer == "rent" && it.contentId == movie.id }
                ?: fail(404, "order_not_found", "This rental was not found. Rent this movie again.")
            val played = first.coerceIn(order.createdAt, now())
            if (played < order.createdAt + START_WINDOW && (order.firstPlayedAt == 0L || played < order.firstPlayedAt)) order.firstPlayedAt = played
        }
        return json(access(a, movie))
    }

    private fun watch(login: Login, body: JSONObject): JSONObject {
        val movie = movie(body.optString("contentId"))
        val access = requireAccess(login.account, movie)
        val result = JSONObject().put("mode", if (drm) "protected" else "preview")
            .put("video", JSONObject().put("", movie.id).put("title", movie.id).put("access", json(access)))
        if (!drm) result.put("previewUrl", "$url/media/preview.mp4")
        return result
    }

    // Online streams: at most two per account, keyed by the app's X-DRMX-Playback-Id.
    private fun live(a: Account): Map<String, Stream> {
        a.streams.values.filter { !access(a, movies.getValue(it.contentId)).active }.forEach { end(it, "revoked") }
        return a.streams
    }

    private fun end(stream: Stream, state: String) {
        stream.state = state
        stream.login.account.streams.remove(stream.id, stream)
    }

    private fun stopStream(a: Account, body: JSONObject): JSONObject {
        val stream = a.streams[body.optString("streamId")] ?: fail(404, "stream_not_found", "This stream has already ended.")
        end(stream, "stopped")
        return JSONObject()
    }

    private fun playbackSession(login: Login, call: Call): JSONObject {
        val body = call.json
        val movie = movie(body.optString("contentId"))
        checkDrm(body, "streaming")
        requireAccess(login.account, movie)
        val playbackId = call.header("X-DRMX-Playback-Id")?.trim().orEmpty()
        if (playbackId.isEmpty()) fail(400, "playback_id_required", "The X-DRMX-Playback-Id header is missing.")
        val streams = live(login.account)
        streams[playbackId]?.let { end(it, "released") }
        if (streams.size >= STREAM_LIMIT) fail(409, "online_stream_limit", "Your plan allows two online streams. Stop another stream, then try again.")
        val stream = Stream(playbackId, UUID.randomUUID().toString(), token(), login, movie.id, movie.id + " · " + login.platform)
        login.account.streams[playbackId] = stream
        sessions[stream.sessionId] = stream
        val sessionUrl = "${call.base}/api/drmx/app/sessions/${stream.sessionId}"
        return JSONObject().put("contentId", movie.id).put("drmSystem", "widevine").put("manifestUrl", manifestUrl(call.base, movie))
            .put("policy", JSONObject().put("maximumHeight", height(body, 720)))
            .put("drm", drmJson(call.base, Ticket(login, movie.id, stream, release = false)))
            .put("release", JSONObject().put("method", "POST").put("url", "$sessionUrl/release").put("authorization", authorization(stream.token)))
            .put("heartbeat", JSONObject().put("url", "$sessionUrl/heartbeat").put("authorization", authorization(stream.token)))
    }

    private fun sessionCall(id: String, call: Call): Stream {
        val stream = sessions[id] ?: fail(410, "session_ended", "This online session has ended.")
        if (call.bearer != stream.token) fail(401, "unauthorized", "This session authorization is not valid.")
        return stream
    }

    // Offline licenses: each installation that acquires or renews takes one of two download-device slots.
    private fun offlineSession(login: Login, call: Call): JSONObject {
        val body = call.json
        val a = login.account
        val movie = movie(body.optString("contentId"))
        checkDrm(body, "offline")
        val operation = body.optString("operation")
        if (operation !in setOf("acquire", "renew", "release")) fail(400, "invalid_request", "Use acquire, renew or release.")
        val offlineLicenseId = "offline-" + UUID.nameUUIDFromBytes("${a.viewerId}/${movie.id}".toByteArray())
        if (operation != "acquire" && body.optString("offlineLicenseId") != offlineLicenseId) {
            fail(409, "offline_license_mismatch", "This download belongs to another account or movie.")
        }
        val access = if (operation == "release") access(a, movie) else requireAccess(a, movie)
        if (operation != "release" && login.installation !in a.devices) {
            if (a.devices.size >= DEVICE_LIMIT) fail(409, "download_device_limit", "Your plan allows two download devices. Delete a download device to download on this device.")
            a.devices[login.installation] = login.platform.replaceFirstChar { it.uppercase() } + " download device"
        }
        return JSONObject().put("contentId", movie.id).put("drmSystem", "widevine").put("manifestUrl", manifestUrl(call.base, movie))
            .put("offlineLicenseId", offlineLicenseId)
            .put("drm", drmJson(call.base, Ticket(login, movie.id, null, release = operation == "release")))
            .put("policy", JSONObject().put("maximumHeight", height(body, 1080)).put("allowedTrackTypes", JSONArray(listOf("video", "audio", "text")))
                .put("renewAllowed", access.active))
            .put("playerBranding", JSONObject.NULL)
    }

    private fun deleteDevice(a: Account, body: JSONObject): JSONObject {
        val device = body.optString("device")
        a.devices.remove(device) ?: fail(404, "device_not_found", "This download device was not found.")
        logins.values.filter { it.account === a && it.installation == device && it.state == ACTIVE }.forEach { it.state = DEVICE_REMOVED }
        return JSONObject()
    }

    // License URL: the token names the session; access is checked again when the license is asked for.
    private fun license(call: Call): Reply {
        val ticket = call.bearer?.let { tickets[it] } ?: fail(401, "unauthorized", "This license authorization is not valid.")
        val offline = ticket.stream == null
        if (offline && ticket.login.state == DEVICE_REMOVED) fail(403, "download_device_removed", "Downloads are disabled for this device. Sign in again to allow downloads.")
        if (ticket.login.state != ACTIVE) fail(401, "unauthorized", "Sign in again to continue.")
        if (ticket.stream != null && live(ticket.login.account)[ticket.stream.id] !== ticket.stream) fail(403, "session_ended", "This online session is no longer active.")
        val movie = movies.getValue(ticket.contentId)
        // A release needs no access; without it, its grant has already ended, so only a release passes.
        val access = if (ticket.release) access(ticket.login.account, movie) else requireAccess(ticket.login.account, movie)
        val until = when {
            !access.active -> now()
            access.kind == "purchase" -> if (offline) now() + 30 * DAY else null
            access.kind == "rental" && access.rental!!.firstPlayedAt == 0L -> access.expiresAt + RENTAL_WINDOW
            else -> access.expiresAt
        }
        return try {
            // The reply body is the plain JSON that LicenseService writes for
            // WidevineModuleShadow. A real Widevine license server answers with a signed binary
            // license message, which the device's CDM decodes.
            Reply(200, "application/octet-stream", licenses.answer(call.bytes, LicenseGrant(movie.id, offline, until)))
        } catch (refused: LicenseRefused) {
            throw SiteError(403, refused.code, refused.title)
        }
    }

    private fun playerConfiguration(login: Login, call: Call): JSONObject {
        val movie = movie(call.json.optString("contentId"))
        requireAccess(login.account, movie)
        return JSONObject().put("contractVersion", 1).put("contentId", movie.id).put("title", movie.id)
            .put("poster", "${call.base}/media/${movie.id}/poster.png").put("maximumHeight", height(call.json, 720))
    }

    private fun playlist(a: Account, query: String?): JSONObject {
        val platform = query?.split('&')?.firstOrNull { it.startsWith("platform=") }?.removePrefix("platform=")
        if (platform == null || !platform.matches(Regex("[a-z-]{1,40}"))) fail(400, "invalid_request", "Name the platform.")
        val items = movies.values.filter { access(a, it).active }.map { JSONObject().put("contentId", it.id).put("title", it.id).put("contentType", "vod") }
        return JSONObject().put("contractVersion", 1).put("items", JSONArray(items))
    }

    private fun movie(id: String): Movie = movies[id] ?: fail(404, "content_not_found", "This movie is not in the catalog.")

    private fun checkDrm(body: JSONObject, mode: String) {
        if (body.optString("drmSystem") != "widevine") fail(400, "unsupported_drm_system", "This site serves Widevine only.")
        if (body.optString("playbackMode") != mode) fail(400, "invalid_request", "The playback mode must be $mode.")
    }

    private fun height(body: JSONObject, cap: Int): Int =
        body.optJSONObject("platformCapabilities")?.optInt("maximumHeight", 0)?.takeIf { it > 0 }?.let { minOf(it, cap) } ?: cap

    private fun manifestUrl(base: String, movie: Movie) = "$base/media/${movie.id}/manifest.mpd"

    private fun drmJson(base: String, ticket: Ticket): JSONObject {
        val token = token()
        tickets[token] = ticket
        return JSONObject().put("system", "widevine").put("licenseServerUrl", "$base/api/drmx/license").put("authorization", authorization(token))
    }

    private fun authorization(token: String) = JSONObject().put("headerName", "Authorization").put("scheme", "Bearer").put("value", token)

    private fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    companion object {
        const val DEMO_EMAIL = "demo@moviestudio.example"
        const val VIEWER_EMAIL = "viewer@moviestudio.example"
        const val PASSWORD = "test"
        const val HOSTED_NAME = "developer.vendor.example"
        const val DAY = 86_400L
        private const val START_WINDOW = 30 * DAY
        private const val RENTAL_WINDOW = 2 * DAY
        private const val STREAM_LIMIT = 2
        private const val DEVICE_LIMIT = 2
        private const val ACTIVE = "active"
        private const val SIGNED_OUT = "signed-out"
        private const val DEVICE_REMOVED = "device-removed"
        private val PRICES = mapOf("rent" to 399, "buy" to 999, "subscribe" to 799)

        internal fun fail(status: Int, code: String, title: String): Nothing = throw SiteError(status, code, title)

        /**
         * Starts the site on localhost: HTTP on [httpPort] (0 = any), HTTPS on [httpsPort] (0 = any,
         * 443 for https://developer.vendor.example, null = none) with this JVM made to trust it.
         * Without [drm], /api/app/watch answers a clear preview.
         */
        @JvmStatic
        @JvmOverloads
        fun start(httpPort: Int = 0, httpsPort: Int? = 0, drm: Boolean = true): CustomerSite =
            CustomerSite(drm).also { it.server = SiteServer(it, httpPort, httpsPort) }

        /** Runs the site by itself: [httpPort (8080)] [httpsPort (8443)] [--no-drm]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val ports = args.filter { it.all(Char::isDigit) }.map(String::toInt)
            val site = start(ports.getOrElse(0) { 8080 }, ports.getOrElse(1) { 8443 }, "--no-drm" !in args)
            println("MovieStudio site stand-in at ${site.url} and ${site.httpsUrl}; sign in as $DEMO_EMAIL or $VIEWER_EMAIL, password $PASSWORD")
            Thread.currentThread().join()
        }
    }
}
