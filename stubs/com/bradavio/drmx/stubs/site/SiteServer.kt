// Stand-in for the customer site's web server and media host (the site's rules are in CustomerSite.kt):
// HTTP and HTTPS on localhost, the HTTPS certificate (developer.vendor.example, localhost) made at start
// with the JDK's keytool and trusted by this JVM; requests are routed by the part of the path from
// "/api/" or "/media/" on, so a site URL with a path prefix works; media come from stubs/media.
package com.bradavio.drmx.stubs.site

import androidx.media3.common.C
import androidx.media3.extractor.mp4.PsshAtomUtil
import com.bradavio.drmx.stubs.site.CustomerSite.Reply
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import java.security.Security
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

internal class SiteServer(private val site: CustomerSite, httpPort: Int, httpsPort: Int?) {
    private val executor = Executors.newFixedThreadPool(4) { Thread(it, "customer-site").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0).also { serve(it, false) }
    private val https = httpsPort?.let { port ->
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.httpsConfigurator = HttpsConfigurator(Tls.context)
            SSLContext.setDefault(Tls.context)
            HttpsURLConnection.setDefaultSSLSocketFactory(Tls.context.socketFactory)
            serve(it, true)
        }
    }
    val httpPort: Int get() = http.address.port
    val httpsPort: Int? get() = https?.address?.port

    fun stop() {
        http.stop(0)
        https?.stop(0)
        executor.shutdownNow()
    }

    private fun serve(server: HttpServer, secure: Boolean) {
        server.executor = executor
        server.createContext("/") { handle(it, secure) }
        server.start()
    }

    private fun handle(exchange: HttpExchange, secure: Boolean) {
        try {
            val reply = try {
                val raw = exchange.requestURI.rawPath ?: "/"
                val at = listOf(raw.indexOf("/api/"), raw.indexOf("/media/")).filter { it >= 0 }.minOrNull()
                    ?: CustomerSite.fail(404, "not_found", "This address is not part of the site.")
                val base = (if (secure) "https://" else "http://") + (exchange.requestHeaders.getFirst("Host") ?: "localhost") + raw.substring(0, at)
                val body = exchange.requestBody.readBytes()
                range(site.answer(exchange.requestMethod, base, raw.substring(at), exchange.requestURI.rawQuery, exchange.requestHeaders::getFirst, body), exchange)
            } catch (error: CustomerSite.SiteError) {
                problem(error.status, error.code, error.title)
            } catch (error: Exception) {
                problem(500, "site_error", "The site could not answer: $error")
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun problem(status: Int, code: String, title: String) =
        Reply(status, "application/json", JSONObject().put("code", code).put("title", title).put("retryable", status >= 500).toString().toByteArray())

    /** Answers "Range: bytes=a-b" requests for media with 206 and the part asked for. */
    private fun range(reply: Reply, exchange: HttpExchange): Reply {
        // Only one range of the form bytes=start- or bytes=start-end is honoured here; a suffix
        // range such as bytes=-500 or a list of ranges gets the whole body with 200, where an HTTP
        // server that supports them answers 206 with just the part asked for.
        val match = Regex("bytes=(\\d+)-(\\d*)").matchEntire(exchange.requestHeaders.getFirst("Range") ?: return reply) ?: return reply
        if (reply.status != 200 || reply.type == "application/json") return reply
        val size = reply.body.size
        val start = match.groupValues[1].toLong()
        if (start >= size) {
            exchange.responseHeaders.set("Content-Range", "bytes */$size")
            return Reply(416, reply.type, ByteArray(0))
        }
        val end = match.groupValues[2].toLongOrNull()?.coerceAtMost(size - 1L) ?: (size - 1L)
        exchange.responseHeaders.set("Content-Range", "bytes $start-$end/$size")
        return Reply(206, reply.type, reply.body.copyOfRange(start.toInt(), end.toInt() + 1))
    }

    private object Tls {
        private val password = "moviestudio".toCharArray()
        val context: SSLContext by lazy {
            val dir = Files.createTempDirectory("customer-site")
            val file = dir.resolve("site.p12")
            val process = ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "site",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=${CustomerSite.HOSTED_NAME}",
                "-ext", "SAN=dns:${CustomerSite.HOSTED_NAME},dns:localhost,ip:127.0.0.1",
                "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", String(password),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool failed: " + String(output) }
            val keys = KeyStore.getInstance("PKCS12", "SUN").apply { Files.newInputStream(file).use { load(it, password) } }
            Files.delete(file)
            Files.delete(dir)
            val trusted = KeyStore.getInstance("PKCS12", "SUN").apply { load(null, null); setCertificateEntry("site", keys.getCertificate("site")) }
            // Under Robolectric, Conscrypt is installed and the JDK's own TLS cannot start: use Conscrypt then.
            val provider = if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE"
            SSLContext.getInstance("TLS", provider).apply {
                init(
                    KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trusted) }.trustManagers,
                    null,
                )
            }
        }
    }
}

/** The placeholder media of stubs/media (made by make-media.sh), served for every movie. */
internal object Media {
    private val dir = File(System.getProperty("user.dir"), "stubs/media")
    private val types = mapOf("mpd" to "application/dash+xml", "m4s" to "video/mp4", "mp4" to "video/mp4", "vtt" to "text/vtt", "png" to "image/png")

    fun serve(path: String, contentIds: Set<String>): Reply {
        if (path == "/media/preview.mp4") return file("preview.mp4")
        val parts = path.removePrefix("/media/").split('/')
        if (parts.size != 2 || parts[0] !in contentIds || !parts[1].matches(Regex("[A-Za-z0-9._-]+"))) {
            CustomerSite.fail(404, "not_found", "This media file does not exist.")
        }
        return when (parts[1]) {
            "poster.png" -> file("poster.png")
            "manifest.mpd" -> file("dash/manifest.mpd").let { Reply(200, it.type, protect(String(it.body), parts[0]).toByteArray()) }
            else -> file("dash/" + parts[1])
        }
    }

    /** Adds a Widevine ContentProtection with a pssh naming the movie to the video and audio sets. */
    private fun protect(manifest: String, contentId: String): String {
        val pssh = Base64.getEncoder().encodeToString(PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, contentId.toByteArray()))
        val protection = "<ContentProtection schemeIdUri=\"urn:uuid:${C.WIDEVINE_UUID}\" value=\"Widevine\"><cenc:pssh>$pssh</cenc:pssh></ContentProtection>"
        return manifest.replaceFirst("<MPD ", "<MPD xmlns:cenc=\"urn:mpeg:cenc:2013\" ")
            .replace(Regex("<AdaptationSet [^>]*contentType=\"(video|audio)\"[^>]*>")) { it.value + protection }
    }

    private fun file(name: String): Reply {
        val file = File(dir, name)
        if (!file.isFile) CustomerSite.fail(404, "not_found", "This media file does not exist.")
        return Reply(200, types[file.extension] ?: "application/octet-stream", file.readBytes())
    }
}
