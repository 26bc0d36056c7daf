package com.bradavio.drmx.subscription

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.bradavio.drmx.stubs.site.CustomerSite
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Drives MainActivity as a person would (fields, buttons, dialogs) against the site and device stand-ins. */
abstract class AppDriver {
    protected val app = RuntimeEnvironment.getApplication()
    protected lateinit var site: CustomerSite
    private var screen: ActivityController<MainActivity>? = null
    protected val activity: MainActivity get() = screen!!.get()
    /** Another signed-in installation of the same account: the person's other device. */
    protected val otherDevice by lazy { login("other-device").getString("token") }

    @Before
    fun debugInstallOnline() {
        debug(true)
        network(internet = true)
    }

    @After
    fun close() {
        screen?.pause()?.stop()?.destroy()
        runCatching { site.stop() }
    }

    protected fun debug(on: Boolean) {
        val info = app.applicationInfo
        info.flags = if (on) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    }

    /** The app is online with NET_CAPABILITY_INTERNET; downloads also wait for a validated network. */
    protected fun network(internet: Boolean, validated: Boolean = internet) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
    }

    /** Starts the site on first use and opens the app (closing an open one, as a restart does). */
    protected fun launch(drm: Boolean = true, httpsPort: Int? = null) {
        if (!::site.isInitialized) site = CustomerSite.start(httpsPort = httpsPort, drm = drm)
        screen?.pause()?.stop()?.destroy()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        step()
    }

    protected fun step() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    /** Lets the app run for this long on its clock. */
    protected fun letTimePass(millis: Long) = repeat((millis / 10).toInt()) { step(); Thread.sleep(1) }

    protected fun until(what: String, condition: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > end) fail("Timed out waiting for $what; the screen shows ${texts()}")
            step()
            Thread.sleep(2)
        }
    }

    protected fun views(view: View = activity.window.decorView): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** What the person sees: texts, and the labels of the player's icon controls. */
    protected fun texts(): List<String> = views().mapNotNull { (it as? TextView)?.text ?: (it as? ImageButton)?.contentDescription }.map { it.toString() }

    protected fun see(vararg text: String) = until(text.joinToString()) { texts().containsAll(text.toList()) }

    protected fun seeStart(text: String) = until(text) { texts().any { it.startsWith(text) } }

    protected fun shows(text: String) = texts().any { it.startsWith(text) }

    protected inline fun <reified T : View> find(): List<T> = views().filterIsInstance<T>()

    protected fun field(hint: String) = find<EditText>().first { it.hint == hint }

    protected fun type(hint: String, value: String) = field(hint).setText(value)

    /** Clicks the first button labelled so (or whose label starts so), once it is shown and enabled. */
    protected fun click(label: String) {
        fun View.label() = ((this as? TextView)?.text ?: contentDescription)?.toString().orEmpty()
        fun button() = views().filter { it is Button || it is ImageButton }
            .let { all -> all.firstOrNull { it.label() == label } ?: all.firstOrNull { it.label().startsWith(label) } }
        until("an enabled button $label") { button()?.isEnabled == true }
        button()!!.performClick()
        step()
    }

    protected fun dialog(title: String): AlertDialog {
        until("dialog $title") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Answers the dialog titled so with its button; gives the dialog's message. */
    protected fun answer(title: String, button: String): String {
        val dialog = dialog(title)
        val message = shadowOf(dialog).message?.toString().orEmpty()
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map(dialog::getButton).first { it.text == button }.performClick()
        step()
        return message
    }

    /** Signs in; with the defaults, waits for the Movies screen. */
    protected fun signIn(url: String = site.url, password: String = CustomerSite.PASSWORD, wait: Boolean = true) {
        type("Customer site URL", url)
        type("Email", CustomerSite.VIEWER_EMAIL)
        type("Password", password)
        click("Sign in")
        if (wait) see("Movies", "Account & subscription")
    }

    /** Demo checkout: the offer's button, then Confirm demo order; ends on My library. */
    protected fun order(button: String, item: String) {
        click(button)
        answer("Demo checkout · $item", "Confirm demo order")
        see("My library", "Demo order confirmed.", "Account & subscription")
    }

    protected fun watch(title: String) {
        click("Watch · $title")
        see(title, "Protected streaming")
    }

    protected val player get() = activity.current!!.core.getMedia3Player()

    protected fun call(path: String, body: JSONObject? = null, token: String? = null, playbackId: String? = null): JSONObject {
        val connection = URL(site.url + path).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        playbackId?.let { connection.setRequestProperty("X-DRMX-Playback-Id", it) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val ok = connection.responseCode < 300
        return JSONObject((if (ok) connection.inputStream else connection.errorStream).reader().readText())
    }

    /** The site's login answer {token, viewerId} for another installation of the account. */
    protected fun login(installation: String) = call("/api/app/login", JSONObject().put("email", CustomerSite.VIEWER_EMAIL)
        .put("password", CustomerSite.PASSWORD).put("installation", installation))

    /** What the site holds for the account: its /api/app/account answer. */
    protected fun account(token: String = otherDevice) = call("/api/app/account", token = token)

    protected fun access(contentId: String) = account().getJSONArray("movies").let { movies ->
        (0 until movies.length()).map(movies::getJSONObject).first { it.getString("title") == contentId }.getJSONObject("access")
    }

    /** Another installation streams [contentId] and/or takes a download-device slot, as the app's SDK would. */
    protected fun useElsewhere(installation: String, contentId: String, stream: Boolean, download: Boolean): String {
        val token = login(installation).getString("token")
        val body = JSONObject().put("contentId", contentId).put("drmSystem", "widevine")
        if (stream) call("/api/drmx/app/playback-session", JSONObject(body.toString()).put("playbackMode", "streaming"), token, "$installation-stream")
            .also { assertTrue(it.toString(), it.has("manifestUrl")) }
        if (download) call("/api/drmx/offline-license-session", body.put("playbackMode", "offline").put("operation", "acquire"), token)
            .also { assertTrue(it.toString(), it.has("offlineLicenseId")) }
        return token
    }

    protected fun count(key: String) = account().getJSONArray(key).length()
}
