/*
 * Runs a single-activity client for a subscription video site: it signs a viewer in over a JSON
 * HTTP API, lists movies and account details, and opens DRM streaming, saved downloads or a clear
 * local preview. Every screen is rebuilt in code by page() together with the text(), input() and
 * action() helpers, which append views to whatever LinearLayout root currently points at. Each
 * navigation step increments epoch and calls closePlayer() first. Callbacks from request() and
 * poster() that began under an older epoch are then dropped instead of touching a replaced screen.
 * Network work runs on one background executor, and results come back to the main thread through
 * handler. The sign-in state, the installation id and the list of saved movies persist in private
 * shared preferences.
 */
package com.bradavio.drmx.subscription

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import android.window.OnBackInvokedDispatcher

import androidx.media3.common.C
import androidx.media3.common.Format

import com.bradavio.drmx.player.DrmXAuthenticationProvider
import com.bradavio.drmx.player.DrmXCaptionStyle
import com.bradavio.drmx.player.DrmXPlayerConfiguration
import com.bradavio.drmx.player.DrmXPlaylistItem
import com.bradavio.drmx.player.DrmXStorageScope
import com.bradavio.drmx.player.DrmXTrackSelection
import com.bradavio.drmx.player.DrmXUniversalPlayer
import com.bradavio.drmx.player.DrmXUniversalPlayerView
import com.bradavio.drmx.player.PlaybackSessionException
import com.bradavio.drmx.player.WidevineCapabilities

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds all screen, playback and download state for the app. Each screen method replaces the
 * previous screen entirely rather than stacking activities.
 */
class MainActivity : Activity() {
    /**
     * One background thread runs every HTTP request and poster download in submission order.
     * onDestroy shuts it down with shutdownNow.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler that delivers background results to views and schedules
     * heartbeatRunnable and the half-second download-status runnable.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Stores server, signed-in, signed-in-viewer, installation and saved-movies, plus the older
     * single-download keys prefixed offline-.
     */
    private val prefs by lazy { getSharedPreferences("sample-installation", MODE_PRIVATE) }
    /**
     * Container that text(), input() and action() append to. page() replaces it, and
     * protectedPlayer() briefly points it at the details column so those helpers add views beside
     * the video.
     */
    private var root: LinearLayout? = null
    /**
     * Top-level FrameLayout installed as the content view. The full-screen host is layered over it
     * as a second child.
     */
    private var screen: FrameLayout? = null
    private var status: TextView? = null
    private var preview: VideoView? = null
    var current: DrmXUniversalPlayer? = null
    var checking = false
    private var videoView: DrmXUniversalPlayerView? = null
    private var playbackBody: LinearLayout? = null
    private var playbackDetails: ScrollView? = null
    private var stage: FrameLayout? = null
    /**
     * The offline helper belonging to the open player. Callbacks compare against it with === and
     * do nothing once a newer screen has replaced or cleared it.
     */
    private var offlineVideo: OfflineVideo? = null
    /**
     * Generation counter that every screen change increments. request() and poster() capture it
     * and discard results whose captured value no longer matches.
     */
    private var epoch = 0
    /**
     * Site origin that request() prefixes to every API path. It is set by sign-in, the demo button
     * or the saved server preference.
     */
    private var base = ""
    /**
     * Bearer credential from login. It stays empty after an offline start or sign-out, and that
     * empty value is what switches the app into downloads-only behaviour.
     */
    private var token = ""
    private var viewer = ""
    /**
     * Cached track choices for the download dialog, so it can still offer qualities when the
     * player currently reports no tracks. page() and closePlayer() reset them.
     */
    private var downloadHeights: List<Int> = emptyList()
    private var downloadAudio: List<Format> = emptyList()
    /**
     * Id sent as the X-DRMX-Playback-Id header for the current online stream. releaseStream()
     * clears it and reports the old value to the site.
     */
    var streamId = ""
    private var fullScreen = false
    /**
     * Full-screen bookkeeping: the host that covers the screen, and the parent, layout params and
     * child index the player had inline, so setFullScreen(false) can put it back in the same slot.
     */
    private var fullScreenHost: FrameLayout? = null
    private var inlineParent: ViewGroup? = null
    private var inlineParams: ViewGroup.LayoutParams? = null
    private var inlineIndex = 0
    // Keeps rescheduling itself while playback is being checked.
    private val heartbeat = object : Runnable {
        override fun run() {
            if (!checking) return
            handler.postDelayed(this, 2000)
        }
    }
    /**
     * Posted two seconds after playback checking starts, and removed in closePlayer() and before
     * each reschedule in the authentication provider.
     */
    private val heartbeatRunnable = HeartbeatRunnable(this)
    /**
     * True only when the manifest's debuggable flag is set. It gates plain-http sign-in and the
     * unencrypted preview.
     */
    private val isDebug get() = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * Replaces a stored origin equal to previousHosted with hosted, so entries saved against the
     * older hosted address show up as the current site. Any other origin is returned unchanged.
     */
    private fun currentOrigin(origin: String): String {
        val clean = origin.trimEnd(*charArrayOf())
        return if (clean == previousHosted) hosted else origin
    }
    /**
     * Reports online only when there is an active network advertising internet capability. It does
     * not check that the site itself is reachable.
     */
    private fun isOnline(): Boolean {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Starting offline with a remembered sign-in goes straight to Downloads with the saved
        // viewer and origin. token stays empty, so the player treats the account as not owned.
        // Every other start shows sign-in.
        if (!isOnline() && prefs.getBoolean("signed-in", false)) {
            viewer = prefs.getString("signed-in-viewer", "") ?: ""
            base = currentOrigin(prefs.getString("server", hosted)!!)
            downloads()
        } else {
            signIn()
        }
        // On Android 13 and later, back gestures arrive through the dispatcher. Older versions
        // reach back() through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val dispatcher = onBackInvokedDispatcher
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { back() }
        }
    }

    /**
     * Back first leaves full screen, then leaves an open player, and only then closes the
     * activity.
     */
    private fun back() {
        when {
            fullScreen -> setFullScreen(false)
            current != null -> returnToLibrary()
            else -> finish()
        }
    }

    /**
     * Picks the screen to return to. With a token it is the catalog; with only a remembered viewer
     * (offline start) it is Downloads; otherwise it is sign-in.
     */
    private fun returnToLibrary() {
        when {
            token.isNotEmpty() -> catalog()
            viewer.isNotEmpty() -> downloads()
            else -> signIn()
        }
    }

    @Deprecated("Uses platform callback on Android 13+")
    override fun onBackPressed() {
        back()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-applies the side-by-side or stacked playback layout for the new orientation. Turning
        // back to portrait also exits full screen.
        layoutPlayback()
        if (current != null && newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && fullScreen) {
            setFullScreen(false)
        }
    }

    /**
     * Moves the player view from its inline parent into a black host covering screen and hides
     * root, or reverses that, then toggles the system bars. It returns early when there is no
     * player or the state already matches, so closePlayer() can call it unconditionally.
     */
    private fun setFullScreen(enabled: Boolean) {
        val view = videoView ?: return
        val player = view.playerView ?: return
        if (fullScreen == enabled) return
        fullScreen = enabled
        if (enabled) {
            // The inline position is recorded before removal, because indexOfChild no longer finds
            // the view once it has been removed.
            inlineParent = player.parent as ViewGroup
            inlineParams = player.layoutParams
            inlineIndex = inlineParent!!.indexOfChild(player)
            inlineParent!!.removeView(player)
            val host = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
            screen!!.addView(host, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            host.addView(player, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            fullScreenHost = host
            // Hiding root keeps the details column from taking layout or focus under the
            // full-screen host.
            root!!.visibility = View.GONE
        } else {
            fullScreenHost?.removeView(player)
            screen!!.removeView(fullScreenHost)
            inlineParent?.addView(player, inlineIndex, inlineParams)
            fullScreenHost = null
            inlineParent = null
            root!!.visibility = View.VISIBLE
            // The stage may have been measured while hidden, so its 16:9 size is recomputed after
            // it returns.
            layoutPlayback()
        }
        player.setFullScreen(enabled)
        // API 30 and later use the insets controller. Swipe-to-show lets the bars appear briefly
        // without leaving full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            if (controller != null) {
                val bars = WindowInsets.Type.systemBars()
                if (enabled) controller.hide(bars) else controller.show(bars)
                controller.systemBarsBehavior =
                    android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before API 30, sticky immersive flags hide the status and navigation bars, and
            // SYSTEM_UI_FLAG_VISIBLE restores them.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (enabled) {
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
        // Controls are shown after each toggle so the user can see the new state and toggle back.
        player.showControls()
    }

    /**
     * Converts density-independent pixels to pixels and truncates. For example, at density 2.75,
     * dp(16) = 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(16).toFloat() }

    /**
     * Starts a fresh screen. It clears the playback references so layoutPlayback() does nothing,
     * builds a new root column inside an optional ScrollView and installs it as the content view.
     * It then writes the brand line, the title, an optional subtitle and an empty status line.
     * Every screen calls it before using the view helpers.
     */
    private fun page(title: String, subtitle: String, scroll: Boolean = true) {
        playbackBody = null; playbackDetails = null; stage = null
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
            setGravity(Gravity.CENTER_HORIZONTAL)
        }
        root = column
        screen = FrameLayout(this).apply { setBackgroundColor(backgroundColor) }
        val content = if (scroll) ScrollView(this).apply { isFillViewport = true; addView(column) } else column
        screen!!.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(screen)
        // On API 30 and later, the screen pads itself by the system-bar and cutout insets so
        // content is not drawn under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            screen!!.setOnApplyWindowInsetsListener { view, insets ->
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        text("MovieStudio · Multi-DRM", 13).apply { setTextColor(accentColor); letterSpacing = .12f }
        text(title, 27).setTypeface(null, Typeface.BOLD)
        if (subtitle.isNotEmpty()) text(subtitle, 14).setTextColor(secondaryColor)
        // A polite live region makes screen readers announce status changes without interrupting.
        status = text("", 14).apply { setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE) }
        downloadHeights = emptyList(); downloadAudio = emptyList()
    }

    private fun text(value: String, size: Int) = TextView(this).apply {
        // Returns the TextView so callers can chain styling such as colour or bold. The view is
        // already appended to root.
        text = value; textSize = size.toFloat(); setTextColor(textColor); setPadding(0, dp(6), 0, dp(6))
    }.also { root!!.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }

    private fun input(label: String, value: String, type: Int) = EditText(this).apply {
        hint = label; contentDescription = label; setText(value); inputType = type; setSingleLine()
        setTextColor(textColor); setHintTextColor(secondaryColor); textSize = 16f
        background = shape(panelColor); setPadding(dp(16), dp(14), dp(16), dp(14))
        // Masking is applied only for the password variation. For example, TYPE_CLASS_TEXT or
        // TYPE_TEXT_VARIATION_PASSWORD, masked with TYPE_MASK_VARIATION, equals
        // TYPE_TEXT_VARIATION_PASSWORD.
        if (type and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD) transformationMethod = PasswordTransformationMethod.getInstance()
    }.also { root!!.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) }) }

    /**
     * Appends a full-width button to root. Buttons therefore appear in the order the screen code
     * calls action().
     */
    private fun action(label: String, run: () -> Unit) = Button(this).apply {
        text = label; isAllCaps = false; textSize = 15f; setTextColor(textColor); background = shape(panelColor)
        minHeight = dp(52); setOnClickListener { run() }
    }.also { root!!.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }) }

    private fun primary(button: Button) {
        button.background = shape(accentColor); button.setTextColor(backgroundColor); button.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Lays out the playback split. In landscape the stage and details share the width 1.25 to 1,
     * so the stage gets about 56 percent. In portrait they stack, and the stage height is 9/16 of
     * the screen width minus the 40dp page padding. For example, 400dp gives 360 * 9 / 16 = 202dp.
     */
    private fun layoutPlayback() {
        val body = playbackBody ?: return
        val stageView = stage ?: return
        val details = playbackDetails ?: return
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        body.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        stageView.layoutParams = if (landscape) {
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1.25f).apply { marginEnd = dp(16) }
        } else {
            val width = ((resources.displayMetrics.widthPixels / resources.displayMetrics.density) - 40).toInt()
            LinearLayout.LayoutParams(MATCH_PARENT, dp(width * 9 / 16))
        }
        details.layoutParams = if (landscape) {
            LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
        } else {
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(14) }
        }
        // Posted so it runs after layout, when real widths are known. The height is then clamped
        // so the 16:9 stage never exceeds the body height.
        stageView.post {
            if (!fullScreen && stageView.width > 0 && body.height > 0) {
                stageView.layoutParams.height = minOf(stageView.width * 9 / 16, body.height)
                // Reassigning the same params object triggers a new layout pass for the changed
                // height.
                stageView.layoutParams = stageView.layoutParams
            }
        }
    }

    private fun signIn() {
        // The epoch increment makes any response still pending from the previous screen be
        // ignored.
        epoch++
        closePlayer()
        page("MovieStudio", "Rent, buy, subscribe. Watch wherever you are.")
        val savedServer = prefs.getString("server", hosted)!!
        val server = input("Customer site URL", currentOrigin(savedServer), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val email = input("Email", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val password = input("Password", "test", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // A null transformation shows the password as plain text, and setting the instance masks
        // it again.
        action("Show password") {
            password.transformationMethod = if (password.transformationMethod == null) PasswordTransformationMethod.getInstance() else null
        }
        primary(action("Sign in") { signInLogin(email, password, server) })
        action("Sign in to demo") {
            // The demo path points base at the hosted site, clears the token, fetches demo
            // credentials into the fields and then runs the normal login.
            server.setText(hosted); base = hosted; token = ""
            status!!.text = "Loading demo login…"
            request("/api/app/demo", success = { json ->
                email.setText(json.getString("email")); password.setText(json.getString("password"))
                signInLogin(email, password, server)
            })
        }
        text("The public demo uses simulated subscriptions. No payment is collected.", 13)
    }

    private fun signInLogin(email: EditText, password: EditText, server: EditText) {
        // Reads the site address typed into the server field and parses it as a URI. A parse error
        // gives null, which the check below rejects.
        val uri = runCatching { URI(server.text.toString().trim().trimEnd(*charArrayOf())) }.getOrNull()
        // Accepts the site only if it has a host, no user info, query or fragment, and a raw path
        // that passes the path check. The scheme must be https, or http for a fixed set of local
        // hosts in debug builds.
        if (uri == null || uri.host.isNullOrEmpty() || uri.userInfo != null || uri.query != null || uri.fragment != null || !Regex("").matches(uri.rawPath ?: "") || (uri.scheme != "https" && !(isDebug && uri.scheme == "http" && setOf("", "localhost").contains(uri.host)))) {
            status!!.text = "Enter the HTTPS customer site."
            return
        }
        base = uri.toString()
        // The installation id is created once and persisted, so every login from this installation
        // sends the same value.
        val installation = prefs.getString("installation", null) ?: java.util.UUID.randomUUID().toString().also {
            prefs.edit().putString("installation", it).apply()
        }
        status!!.text = "Signing in…"
        // On success the token and viewer are kept, legacy download keys are migrated, and the
        // server and signed-in flags are saved for offline starts before the catalog opens.
        request("/api/app/login", "POST", JSONObject().put("email", email.text.toString()).put("password", password.text.toString()).put("installation", installation).put("platform", "android"), success = { json ->
            token = json.getString("token"); viewer = json.getString("viewerId")
            migrateSaved()
            prefs.edit()
                .putString("server", base)
                .putBoolean("signed-in", true)
                .putString("signed-in-viewer", viewer)
                .apply()
            catalog()
        })
    }

    /**
     * Shows all movies, or only those with active access when library is true. The same account
     * response also feeds the account page.
     */
    internal fun catalog(message: String = "", library: Boolean = false) {
        epoch++
        closePlayer()
        page(if (library) "My library" else "Movies", "Rent, buy, subscribe. Watch wherever you are.")
        status!!.text = message
        action(if (library) "Browse movies" else "My library") { catalog(library = !library) }
        action("Downloads") { downloads() }
        // The account button is added only after the response arrives, so accountPage() receives
        // the loaded JSON.
        request("/api/app/account", success = { account ->
            action("Account & subscription") { accountPage(account) }
            val movies = account.getJSONArray("movies")
            var visible = 0
            for (index in 0 until movies.length()) {
                val movie = movies.getJSONObject(index)
                val access = movie.getJSONObject("access")
                // Library mode skips movies without active access, and visible counts only the
                // movies actually shown.
                if (library && !access.getBoolean("active")) continue
                visible++
                val image = movie.optString("poster")
                poster(image)
                text(movie.getString("title"), 25).setTypeface(null, Typeface.BOLD)
                text(movie.getString("detail"), 13).setTextColor(accentColor)
                text(movie.getString("description"), 14).setTextColor(secondaryColor)
                if (access.getBoolean("active")) {
                    // Builds rental state from the catalog's access object so the remaining
                    // viewing window can be shown under the title.
                    var rental = RentalWindow(applicationContext, "catalog", movie.getString("")); rental.update(access)
                    text(rental.message(), 13)
                    // Watch asks the site for playback details and passes the response to watch().
                    primary(action("Watch · ${movie.getString("title")}") { request("/api/app/watch", "POST", JSONObject().put("contentId", movie.getString("")), success = ::watch) })
                }
                // Offer selection works as follows. An included but inactive movie offers the
                // subscription. A movie that is not included, not purchased and inactive offers
                // rent and buy. An active or purchased movie offers no purchase button.
                if (movie.optBoolean("subscriptionIncluded") && !access.getBoolean("active")) {
                    primary(action("Monthly access · $7.99") { checkout("subscribe") })
                } else if (!movie.optBoolean("subscriptionIncluded") && access.getString("kind") != "purchase" && !access.getBoolean("active")) {
                    action("Rent · $3.99") { checkout("rent", movie) }
                    action("Buy · $9.99") { checkout("buy", movie) }
                }
            }
            if (visible == 0) text("Rent, buy, or subscribe to add movies to your library.", 16)
        })
    }

    /**
     * Adds an empty image view at once so the poster keeps its place in the column. The bitmap
     * loads on the executor with five-second timeouts, and a failed load yields a null bitmap.
     */
    private fun poster(url: String) {
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "Movie preview"
        }
        root!!.addView(image, LinearLayout.LayoutParams(MATCH_PARENT, dp(180)).apply { topMargin = dp(24) })
        val generation = epoch
        executor.execute {
            val bitmap = runCatching {
                URL(url).openConnection().run {
                    connectTimeout = 5000; readTimeout = 5000
                    getInputStream().use { BitmapFactory.decodeStream(it) }
                }
            }.getOrNull()
            // The bitmap is applied only if the screen has not changed since the load started.
            handler.post { if (generation == epoch) image.setImageBitmap(bitmap) }
        }
    }

    /**
     * Shows the terms for the chosen offer and posts the order after confirmation. The requestId
     * is generated once per opened dialog. A successful order lands on the library view.
     */
    private fun checkout(offer: String, movie: JSONObject? = null) {
        val item: String = movie?.getString("title") ?: "MovieStudio monthly"
        val terms: String = when (offer) {
            "rent" -> "$3.99 · Start within 30 days. Watch for 48 hours after first playback, online or offline. Downloading keeps the start window. Renewal keeps the viewing deadline."
            "buy" -> "$9.99 · Ongoing library access with renewable 30-day offline licenses."
            else -> "$7.99 · 30 days of 4K_1_Thetestdata5. Rent or buy FreshOil5 and WayMaker4k separately."
        }
        val orderId = java.util.UUID.randomUUID().toString()
        AlertDialog.Builder(this).setTitle("Demo checkout · $item").setMessage("$terms\n\nTwo download devices and two online streams. Subscription downloads expire with the paid subscription. Purchased movies have renewable 30-day offline licenses. No payment is collected.").setNegativeButton("Cancel", null).setPositiveButton("Confirm demo order") { _, _ ->
            request("/api/app/checkout", "POST", JSONObject().put("offer", offer).put("contentId", movie?.getString("") ?: "").put("requestId", orderId), success = { catalog("Demo order confirmed.", library = true) })
        }.show()
    }

    /**
     * Shows subscription status, plan usage, active online sessions, download devices and order
     * history. Every remove action reloads the account and redraws this page.
     */
    internal fun accountPage(account: JSONObject) {
        epoch++
        closePlayer()
        val email = account.getString("email")
        page("Account & devices", email)
        // paidUntil is in seconds, so it is multiplied by 1000 for Date, which expects
        // milliseconds.
        text(if (account.getBoolean("active")) "Subscription active through ${DateFormat.getDateTimeInstance().format(Date(account.getLong("paidUntil") * 1000))}" else "Monthly subscription inactive", 17)
        if (account.getBoolean("active") && account.getBoolean("autoRenew")) {
            action("Cancel renewal") {
                AlertDialog.Builder(this).setTitle("Cancel renewal?")
                    .setMessage("Your subscription stays active through its paid-through date.")
                    .setNegativeButton("Keep renewal", null)
                    .setPositiveButton("Cancel renewal") { _, _ ->
                        request("/api/app/cancel-subscription", "POST", JSONObject(), success = { catalog("Renewal canceled. Your paid access continues.") })
                    }.show()
            }
        } else {
            action(if (account.getBoolean("active")) "Renew subscription · $7.99" else "Subscribe · $7.99 / 30 days") { checkout("subscribe") }
        }
        val usage = account.getJSONObject("usage")
        val plan = usage.getJSONObject("plan")
        // Shows usage against the plan limit for each kind, for example 1 / 2 download devices.
        text("Download devices ${usage.getInt("downloadDevices")} / ${plan.getInt("downloadDevices")} · Online streams ${usage.getInt("onlineStreams")} / ${plan.getInt("onlineStreams")}", 14)
        text("Online sessions", 20)
        val sessions = account.optJSONArray("onlineSessions") ?: JSONArray()
        for (index in 0 until sessions.length()) {
            val session = sessions.getJSONObject(index)
            // Revoked and stopped sessions are hidden, so only sessions still counted as live get
            // a stop button.
            if (session.optString("state") in listOf("revoked", "stopped")) continue
            val detail = session.optString("label") + "" + session.optString("drm_system") + "" + session.getString("").take(8)
            text(detail, 15)
            action("Stop stream · ${session.getString("").take(8)}") {
                // After a stream stops, the account is fetched again so counts and lists reflect
                // the change.
                request("/api/app/stop-stream", "POST", JSONObject().put("streamId", session.getString("")), success = {
                    request("/api/app/account", success = { updated -> accountPage(updated) })
                })
            }
        }
        val devices = account.optJSONArray("downloadDevices") ?: JSONArray()
        for (index in 0 until devices.length()) {
            val device = devices.getJSONObject(index)
            text(device.getString("label") + "" + device.getString("device").take(8), 15)
            action("Delete device · ${device.getString("device").take(8)}") {
                AlertDialog.Builder(this).setTitle("Delete download device?")
                    .setMessage("This frees its download slot and signs it out. Existing offline licenses can still play until they expire.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete device") { _, _ ->
                        request("/api/app/delete-device", "POST", JSONObject().put("device", device.getString("device")), success = {
                            // If the account can no longer be loaded, sign in again.
                            request("/api/app/account", success = { updated -> accountPage(updated) }, failure = { token = ""; signIn() })
                        })
                    }.show()
            }
        }
        text("Demo order history", 20)
        val orders = account.getJSONArray("orders")
        if (orders.length() == 0) text("Your confirmed orders will appear here.", 14)
        for (index in 0 until orders.length()) {
            val order = orders.getJSONObject(index)
            val offerName = order.getString("offer").replaceFirstChar { it.uppercase() }
            val amount = String.format(Locale.US, "", order.getInt("amount_cents") / 100.0)
            text(offerName + "" + amount + " · Simulated", 14)
            // Each order gets its own delete button. The site resets the access that order
            // granted, and the page then reloads.
            action("Delete demo order · ${order.getString("").take(8)}") {
                AlertDialog.Builder(this).setTitle("Delete demo order?")
                    .setMessage("Reset the access granted by this order? Remaining orders still apply. Existing offline licenses keep their original expiry.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Delete demo order") { _, _ ->
                        request("/api/app/delete-order", "POST", JSONObject().put("orderId", order.getString("")), success = {
                            request("/api/app/account", success = { updated -> accountPage(updated) })
                        })
                    }.show()
            }
        }
        action("Back to movies") { catalog() }
        action("Sign out") {
            // The local sign-out runs in onFinish, so it happens whether the logout call succeeds
            // or fails, provided the page is still current.
            request("/api/app/logout", "POST", JSONObject(), success = {}, failure = {}, onFinish = { signOutLocally() })
        }
    }

    /**
     * Clears only the signed-in flags and the in-memory credentials. Saved movies and the
     * installation id are kept.
     */
    private fun signOutLocally() {
        prefs.edit().remove("signed-in").remove("signed-in-viewer").apply()
        token = ""; viewer = ""; signIn()
    }

    /**
     * Converts the older single-download keys into a one-entry saved-movies list. It does this
     * only while no saved-movies list exists, so it runs at most once, and the old keys are left
     * in place.
     */
    private fun migrateSaved() {
        if (!prefs.contains("saved-movies") && prefs.contains("offline-content")) {
            val item = JSONObject().put("", prefs.getString("offline-content", "")).put("title", prefs.getString("offline-title", ""))
                .put("viewer", prefs.getString("offline-viewer", "")).put("origin", prefs.getString("offline-server", ""))
            prefs.edit().putString("saved-movies", JSONArray().put(item).toString()).apply()
        }
    }

    /**
     * Returns the saved list with every origin normalised through currentOrigin. Unparseable
     * stored data yields an empty list, and the normalised copy is not written back here.
     */
    private fun savedMovies(): JSONArray {
        migrateSaved()
        val movies = runCatching { JSONArray(prefs.getString("saved-movies", "[]")) }.getOrDefault(JSONArray())
        for (index in 0 until movies.length()) {
            val movie = movies.getJSONObject(index)
            movie.put("origin", currentOrigin(movie.optString("origin")))
        }
        return movies
    }

    /**
     * Entries are identified by content, viewer and origin together. A match only updates the
     * title; otherwise a new entry is appended and the whole list is saved.
     */
    private fun rememberMovie(id: String, title: String, identity: String, origin: String) {
        val movies = savedMovies()
        for (index in 0 until movies.length()) {
            val movie = movies.getJSONObject(index)
            if (movie.optString("") == id && movie.optString("viewer") == identity && movie.optString("origin") == origin) {
                movie.put("title", title)
                prefs.edit().putString("saved-movies", movies.toString()).apply()
                return
            }
        }
        movies.put(JSONObject().put("", id).put("title", title).put("viewer", identity).put("origin", origin))
        prefs.edit().putString("saved-movies", movies.toString()).apply()
    }

    /**
     * Lists saved movies for the current viewer only. Without a viewer it falls back to sign-in.
     */
    private fun downloads() {
        if (viewer.isEmpty()) { signIn(); return }
        epoch++
        closePlayer()
        page("Downloads", "Saved movies remain available offline for your signed-in account. Connect to renew their licenses.")
        val movies = savedMovies()
        if (movies.length() == 0) text("Open a movie and choose Download for offline.", 16)
        for (index in 0 until movies.length()) {
            val movie = movies.getJSONObject(index)
            if (movie.optString("viewer") != viewer) continue
            action("Open saved · ${movie.getString("title")}") {
                // The click bumps the epoch and closes any player before opening, so late
                // callbacks from the Downloads screen are discarded. Errors thrown while opening
                // appear in the status line.
                epoch++
                closePlayer()
                runCatching {
                    val origin = movie.getString("origin")
                    val identity = movie.getString("viewer")
                    val contentId = movie.getString("")
                    val title = movie.getString("title")
                    protectedPlayer(origin, identity, contentId, title, true)
                }.onFailure { status!!.text = it.message ?: "Could not open download." }
            }
        }
        // Without a token this is an offline session, so the only way out is signing out. With a
        // token it returns to the catalog.
        action(if (token.isEmpty()) "Sign out" else "Back to movies") { if (token.isEmpty()) signOutLocally() else catalog() }
    }

    /**
     * Opens the response from the watch endpoint. Preview mode plays a clear URL in a VideoView,
     * and any other mode opens protected playback. Both paths start the heartbeat two seconds
     * later.
     */
    internal fun watch(result: JSONObject) {
        epoch++
        closePlayer()
        val video: JSONObject = result.getJSONObject("video")
        val content: String = video.getString("")
        val title: String = video.getString("title")
        val clear = result.getString("mode") == "preview"
        if (clear) {
            page(title, "Unencrypted local preview · up to 1080p", false)
            action("Back to library") { catalog() }
            val uri = Uri.parse(result.getString("previewUrl"))
            // The clear preview plays only in debug builds over http from the allowed local hosts.
            // Anything else shows a message and returns before the heartbeat starts.
            if (!isDebug || uri.scheme != "http" || uri.host !in setOf("localhost", "")) {
                status!!.text = "Preview is available on the local development server only."
                return
            }
            val video = VideoView(this).apply {
                root!!.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                val controller = MediaController(context)
                controller.setAnchorView(this)
                setMediaController(controller)
                setOnErrorListener { _, _, _ -> status!!.text = "Preview playback failed."; true }
                setOnPreparedListener { player ->
                    Log.i("SubscriptionSample", "Preview ready: " + player.videoWidth + "" + player.videoHeight)
                }
                setVideoURI(uri)
                start()
            }
            preview = video
        } else {
            // If protected playback fails to open, getOrElse returns from watch() so no heartbeat
            // starts. On success the older single-download keys are updated for this movie.
            runCatching { protectedPlayer(base, viewer, content, title, false, video.optJSONObject("access")) }
                .onFailure { status!!.text = it.message ?: "Could not open protected playback." }
                .onSuccess {
                    prefs.edit().putString("offline-content", content).putString("offline-title", title)
                        .putString("offline-viewer", viewer).putString("offline-server", base).apply()
                }.getOrElse { return }
        }
        checking = true
        handler.postDelayed(heartbeatRunnable, 2000)
    }

    /**
     * Opens the movie named by the older single-download keys, using the origin and viewer stored
     * with it.
     */
    private fun openSaved() {
        val origin = prefs.getString("offline-server", "")!!
        val identity = prefs.getString("offline-viewer", "")!!
        val content = prefs.getString("offline-content", "")!!
        val title = prefs.getString("offline-title", "")!!
        epoch++
        closePlayer()
        runCatching { protectedPlayer(origin, identity, content, title, true) }
            .onFailure { status!!.text = it.message ?: "Could not open the download." }
    }

    /**
     * Removes the older single-download keys. The saved-movies list is not changed.
     */
    private fun forgetSaved() {
        prefs.edit().remove("offline-content").remove("offline-title").remove("offline-viewer").remove("offline-server").apply()
    }

    /**
     * Builds the playback screen. A black 16:9 stage and a scrolling details column share a split.
     * The offline helper and the player are bound to a per-viewer storage scope, and the download
     * and license buttons are wired up. The screen then prepares online streaming or plays the
     * stored download, depending on local.
     */
    private fun protectedPlayer(origin: String, identity: String, content: String, title: String, local: Boolean, access: JSONObject? = null) {
        page("", "", false)
        val outer = root!!
        // page() added the brand line, an empty title line and a status line. Everything after the
        // brand line is removed so the split fills the rest.
        while (outer.childCount > 1) outer.removeViewAt(outer.childCount - 1)
        val split = LinearLayout(this)
        outer.addView(split, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        val media = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        split.addView(media)
        // Keeps the stage at 16:9, clamped to the split height. Params are reassigned only when
        // the height actually changes, which avoids an endless relayout.
        media.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (!fullScreen && media.width > 0 && split.height > 0) {
                val height = minOf(media.width * 9 / 16, split.height)
                if (media.layoutParams.height != height) {
                    media.layoutParams.height = height
                    media.layoutParams = media.layoutParams
                }
            }
        }
        val detailsColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val details = ScrollView(this).apply { isFillViewport = true; addView(detailsColumn) }
        split.addView(details)
        // root now points at the details column so the helper calls below add their views there.
        // It is restored to outer after the player is attached.
        playbackBody = split; playbackDetails = details; stage = media; root = detailsColumn
        text(title, 23).setTypeface(null, Typeface.BOLD)
        text(if (local) "Downloaded video" else "Protected streaming", 14).setTextColor(accentColor)
        status = text("", 14).apply { setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE) }
        action("Back to library") { returnToLibrary() }
        val endpoint = "${origin}/api/drmx/app/playback-session"
        // For the current hosted origin, the storage scope is keyed by the previousHosted
        // endpoint, so data stored under that scope is still found.
        val storageEndpoint = if (origin == hosted) "${previousHosted}/api/drmx/app/playback-session" else endpoint
        val storageScope = DrmXStorageScope.create(storageEndpoint, "subscription-sample", identity)
        val rental = RentalWindow(applicationContext, storageScope, content)
        if (access != null) rental.update(access)
        // The account counts as owned only when signed in to the same origin and viewer as this
        // movie. Otherwise downloading and renewing are disabled and online authentication fails.
        val ownsAccount = token.isNotEmpty() && base == origin && viewer == identity
        val defaults = DrmXPlayerConfiguration.singleVideo()
        val experience = defaults.copy(ui = defaults.ui.copy(captionStyle = DrmXCaptionStyle()))
        // The player's own playlist, download and license controls are hidden or excluded, because
        // this screen provides its own buttons for those actions.
        val ui = experience.ui.copy(
            hiddenControls = setOf(
                "playlist", "playlistSettings", "downloadedOnly", "prepareOfflineLicenses", "download", "deleteDownload", "renewOfflineLicense"),
            excludedControls = excluded + setOf("download", "deleteDownload", "renewOfflineLicense"))
        // Offline license requests carry the bearer token only while the account is owned.
        // Otherwise the header map is empty.
        val offline = OfflineVideo(
            applicationContext,
            storageScope,
            "${origin}/api/drmx/offline-license-session",
            content,
            authorization = { if (ownsAccount && token.isNotEmpty()) mapOf("Authorization" to "Bearer $token") else emptyMap() })
        offlineVideo = offline
        offline.beforePlayback = { rental.check(); status!!.text = rental.message() }
        // The three account-limit codes open the account dialog. Any other failure just shows its
        // message.
        offline.onFailure = { code, message -> if (!showAccountLimit(code)) status!!.text = message }
        action("Play online") {
            if (!isOnline()) {
                status!!.text = "Connect to the internet to stream this movie."
            } else syncRental(rental, content) {
                current?.setOfflineMode(false)
                current?.play()
            }
        }
        // A transfer already exists for this movie, so it is added to the saved list and appears
        // in Downloads.
        if (offline.hasTransfer()) rememberMovie(content, title, identity, origin)
        text("Downloads", 18).setTypeface(null, Typeface.BOLD)
        val licenseState = text("", 14).apply { setTextColor(secondaryColor) }
        val download = action("Download for offline") {
            if (!isOnline()) {
                status!!.text = "Connect to the internet to download this video."
            } else syncRental(rental, content) {
                // An existing transfer resumes without asking again, and a new download first
                // shows the quality dialog. Both wait for the player to stop, and the helper
                // identity is rechecked because the screen may have changed meanwhile.
                if (offline.hasTransfer()) {
                    current?.core?.stopForOfflineLicenseOperation {
                        if (offlineVideo === offline) offline.download(DrmXPlaylistItem(content, title))
                    }
                } else {
                    showDownloadChoices(offline, content, title, identity, origin)
                }
            }
        }
        primary(download)
        // The online stream is released before offline playback so it no longer occupies one of
        // the plan's stream slots.
        val playDownloaded = action("Play downloaded video") { syncRental(rental, content, allowOffline = true) { releaseStream(); current?.setOfflineMode(true); current?.play() } }
        val renewLicense = action("Renew offline license") {
            // Fixed rentals keep their first-play deadline, so renewal is refused before any
            // network check.
            if (rental.isFixedRental()) {
                status!!.text = "Rental licenses keep their original expiry. Rent again after this rental expires."
            } else if (!isOnline()) {
                status!!.text = "Connect to the internet to renew this license."
            } else {
                status!!.text = "Renewing offline license…"
                syncRental(rental, content) {
                    current?.core?.stopForOfflineLicenseOperation {
                        if (offlineVideo === offline) {
                            offline.renew { result -> result.onSuccess { status!!.text = "Offline license renewed. Your video is ready to play." }
                                .onFailure { error -> if (!showAccountLimit((error as? PlaybackSessionException)?.code ?: "")) status!!.text = error.message ?: "Renewal failed. Connect and try again." } }
                        }
                    }
                }
            }
        }
        val cancelDownload = action("Pause download") { offline.pauseDownload() }
        val removeDownload = action("Remove download") {
            AlertDialog.Builder(this).setTitle("Remove download?").setMessage("This removes the saved video and license from this installation.")
                .setNegativeButton("Keep download", null).setPositiveButton("Remove") { _, _ ->
                    current?.core?.stopForOfflineLicenseOperation {
                        if (offlineVideo === offline) offline.remove(DrmXPlaylistItem(content, title)) { result ->
                            status!!.text = if (result.isSuccess) {
                                // After a successful removal, the saved list is rebuilt without
                                // the entry matching this content, viewer and origin.
                                val updated = JSONArray()
                                val movies = savedMovies()
                                for (index in 0 until movies.length()) {
                                    val saved = movies.getJSONObject(index)
                                    if (saved.optString("") != content || saved.optString("viewer") != identity || saved.optString("origin") != origin) updated.put(saved)
                                }
                                prefs.edit().putString("saved-movies", updated.toString()).apply()
                                "Download removed."
                            } else "Could not remove the download. Try again."
                        }
                    }
                }.show()
        }
        // The hint depends on the case: rentals explain the fixed deadline, owned accounts are
        // told to renew before travel, and everyone else is told to sign in to download.
        text(if (rental.isFixedRental()) "Rental downloads include the full viewing window. The first-play deadline stays fixed." else if (ownsAccount) "Renew online before travelling. Offline access follows your movie entitlement and license expiry." else "Sign in to the same account while online to download or renew. Saved videos remain available until their license expires.", 13).setTextColor(secondaryColor)
        // Refreshes the download controls and rental state every half second while this player is open.
        val lifecycle = object : Runnable {
            override fun run() {
                // Stops rescheduling once another screen has replaced or cleared the offline
                // helper.
                if (offlineVideo !== offline) return
                val displayedState = offline.state(content)
                val downloading = offline.isDownloaded(content)
                // A download counts as in progress when the state reads Preparing download or
                // starts with Downloading.
                val preparing = displayedState == "Preparing download" || displayedState?.startsWith("Downloading") == true
                download.text = displayedState ?: "Download for offline"
                // Download is enabled only for an owned account, when the movie is not already
                // saved, nothing is in progress, no license operation is busy and no removal is
                // running.
                download.isEnabled = ownsAccount && !downloading && !preparing && !offline.licenseBusy &&
                    displayedState != "Removing download"
                playDownloaded.visibility = if (downloading) View.VISIBLE else View.GONE
                playDownloaded.isEnabled = !offline.licenseBusy
                // Renewal is offered only for a completed download that is not a rental.
                renewLicense.visibility = if (downloading && !rental.isRental()) View.VISIBLE else View.GONE
                renewLicense.isEnabled = ownsAccount && !offline.licenseBusy && !rental.isFixedRental()
                renewLicense.text = if (offline.renewing) "Renewing offline license…" else "Renew offline license"
                cancelDownload.visibility = if (preparing) View.VISIBLE else View.GONE
                removeDownload.visibility = if (displayedState != null) View.VISIBLE else View.GONE
                // The same button removes a finished download or cancels an unfinished one.
                removeDownload.text = if (downloading) "Remove download" else "Cancel download"
                removeDownload.isEnabled = !offline.licenseBusy && displayedState != "Removing download"
                licenseState.text = if (downloading) {
                    offline.licenseMessage
                } else "Save this video to watch without an internet connection."
                // The rental message fills the status line only when nothing else is shown there,
                // so error text is not overwritten.
                if (status!!.text.isEmpty() && rental.message().isNotEmpty()) status!!.text = rental.message()
                if (rental.isRental()) licenseState.text = rental.message()
                // Runs the rental check on every tick. If it throws, any video that is playing is
                // stopped and the exception message is shown.
                runCatching { rental.check() }.onFailure {
                    val playing = current?.core?.getMedia3Player()?.isPlaying == true
                    if (playing) current?.stop()
                    status!!.text = it.message
                }
                handler.postDelayed(this, 500)
            }
        }
        handler.post(lifecycle)
        offline.onLicenseChanged = { licenseState.text = offline.licenseMessage }
        val view = DrmXUniversalPlayerView(this)
        videoView = view
        view.playerView.setOnFullScreenRequested { setFullScreen(!fullScreen) }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A view can have only one parent, so the player view is detached from any earlier parent
        // before it is added to the stage.
        view.playerView.parent?.let { (it as? ViewGroup)?.removeView(view.playerView) }
        media.addView(view.playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root = outer
        layoutPlayback()
        val playerConfiguration = experience.copy(ui = ui)
        // Creates the player for this content. Online requests use the site endpoint, and offline
        // playback goes through the helper's media core and delegate.
        current = DrmXUniversalPlayer(
            view, endpoint, storageScope, playerConfiguration,
            authenticationProvider = DrmXAuthenticationProvider { _, done ->
                if (ownsAccount) {
                    // For an owned account the current stream id is reused or a new one is
                    // created. Checking starts, the heartbeat is rescheduled, and the bearer and
                    // playback-id headers are returned. Otherwise authentication fails with a
                    // sign-in message.
                    if (streamId.isEmpty()) streamId = java.util.UUID.randomUUID().toString()
                    checking = true
                    handler.removeCallbacks(heartbeatRunnable); handler.postDelayed(heartbeatRunnable, 2000)
                    done(Result.success(mapOf("Authorization" to "Bearer $token", "X-DRMX-Playback-Id" to streamId)))
                } else done(Result.failure(IllegalStateException("Connect and sign in to continue.")))
                null
            },
            offlineMediaCore = offline.mediaCore(storageScope),
            offlineDelegate = offline)
        // For a download whose license message says it expired, that message is shown instead of
        // the player's generic error.
        current!!.setOnError { code, message ->
            if (!showAccountLimit(code)) status!!.text = if (local && offline.licenseMessage.startsWith("License expired")) offline.licenseMessage else message
        }
        current!!.loadPlaylist(listOf(DrmXPlaylistItem(content, title)))
        // A play event starts the rental clock and confirms it with the site. If starting fails,
        // playback stops. Stop and error events release the online stream slot.
        current!!.core.setOnEvent { event ->
            if (event.name == "play") runCatching { rental.start(); status!!.text = rental.message(); syncRental(rental, content) }
                .onFailure { current?.stop(); status!!.text = it.message }
            if (event.name in setOf("stop", "error")) releaseStream()
        }
        if (!local) {
            syncRental(rental, content) {
                // Each online prepare uses a fresh stream id. The same id goes into the prepare
                // headers and into streamId, so releaseStream() can free it later.
                val streamId = java.util.UUID.randomUUID().toString()
                this.streamId = streamId
                current?.core?.prepare(endpoint, content, WidevineCapabilities.playbackCapabilities("android", resources.displayMetrics, null), null, mapOf("Authorization" to "Bearer $token", "X-DRMX-Playback-Id" to streamId), false)
                status!!.text = rental.message()
            }
        } else if (offline.isDownloaded(content)) {
            // A completed download plays offline only after the stored license is checked, and
            // only if this screen's helper is still current.
            syncRental(rental, content, allowOffline = true) { offline.checkStoredLicense { if (offlineVideo === offline) { current?.setOfflineMode(true); current?.play() } } }
        } else status!!.text = "The download is incomplete. Sign in online to resume it."
    }

    // Confirms the rental with the site when signed in and online; otherwise runs confirm directly.
    private fun syncRental(rental: RentalWindow, contentId: String, allowOffline: Boolean = false, confirm: () -> Unit = {}) {
        if (token.isEmpty() || !isOnline()) {
            confirm()
            return
        }
        // Sends the stored rental receipt, or just the content id when there is none. An inactive
        // result stops playback. On failure, offline-capable actions fall back to the local rental
        // check.
        request("/api/app/rental", "POST", rental.receipt() ?: JSONObject().put("contentId", contentId), success = { result ->
            rental.update(result)
            status!!.text = rental.message()
            if (result.optBoolean("active")) confirm() else {
                current?.stop(); status!!.text = rental.message()
            }
        }, failure = { message ->
            if (allowOffline) runCatching { rental.check(); confirm() }.onFailure { status!!.text = it.message }
            else status!!.text = message
        })
    }

    /**
     * Offers the download qualities. Heights come from supported video tracks up to the session
     * maximum, default 1080, without duplicates and highest first. For example, tracks of 2160,
     * 1080, 720 and 1080 give 1080 and 720.
     */
    private fun showDownloadChoices(offline: OfflineVideo, contentId: String, title: String, identity: String, origin: String) {
        val player = current?.core ?: return
        val maximum = player.playbackInfo?.maximumHeight ?: 1080
        val tracks = player.getMedia3Player().currentTracks
        val loadedHeights = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { group.getTrackFormat(it).height }
        }.filter { it in 1..maximum }.distinct().sortedDescending()
        val loadedAudio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.flatMap { group ->
            (0 until group.length).filter { group.isTrackSupported(it) }.map { group.getTrackFormat(it) }
        }
        // The cache is replaced only when tracks are present, so an empty track list keeps the
        // earlier choices.
        if (loadedHeights.isNotEmpty()) {
            downloadHeights = loadedHeights
            downloadAudio = loadedAudio
        }
        val heights = downloadHeights
        val audio = downloadAudio
        // Without any known height no dialog can be built, so the user is asked to wait for tracks
        // to load.
        if (heights.isEmpty()) { status!!.text = "Wait for the movie tracks to load before choosing download quality."; return }
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(12), dp(24), dp(12)) }
        fun label(value: String) = TextView(this).apply { text = value; setPadding(0, dp(12), 0, dp(6)) }.also { layout.addView(it) }
        label("Resolution")
        val resolution = Spinner(this).apply {
            contentDescription = "Download resolution"
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, heights.map { it.toString() })
        }
        layout.addView(resolution)
        label("Audio track")
        val audioSpinner = Spinner(this).apply {
            contentDescription = "Download audio track"
            val labels = audio.map { DrmXTrackSelection.languageName(it.language, it.label ?: "Original audio") }
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item,
                labels.ifEmpty { listOf("No audio") })
        }
        layout.addView(audioSpinner)
        label("All available subtitles are included. You can switch them or turn them off during offline playback.")
        AlertDialog.Builder(this)
            .setTitle("Download options")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Download") { _, _ ->
                val selection = MovieDownloadSelection(heights[resolution.selectedItemPosition], audio.getOrNull(audioSpinner.selectedItemPosition)?.id)
                // The movie is recorded in the saved list before downloading so Downloads shows it
                // even while the transfer is still running.
                rememberMovie(contentId, title, identity, origin)
                current?.core?.stopForOfflineLicenseOperation { if (offlineVideo === offline) offline.download(DrmXPlaylistItem(contentId, title), selection) }
            }.show()
    }

    /**
     * Returns true only for the three plan-limit codes, after showing the message and a dialog
     * that can open the account page. Callers show their own message when it returns false.
     */
    private fun showAccountLimit(code: String): Boolean {
        val message = when (code) {
            "download_device_limit" -> "Your plan allows two download devices. Both slots are currently reserved. Open Account and delete a download device to download or renew on this device."
            "online_stream_limit" -> "Your plan allows two online streams. Both are currently in use on your account. Open Account and stop another stream, then try again."
            "download_device_removed" -> "Downloads are disabled for this device. Open Account to allow downloads again."
            else -> return false
        }
        status!!.text = message
        AlertDialog.Builder(this).setTitle("Account limit reached")
            .setMessage(message).setNegativeButton("Close", null)
            .setPositiveButton("Open Account") { _, _ ->
                request("/api/app/account", success = { account -> accountPage(account) })
            }.show()
        return true
    }

    /**
     * Snapshots base, token and epoch at call time and runs the HTTP call on the executor. Results
     * reach the main thread only if the epoch is unchanged and the activity is alive. Plan-limit
     * failures take priority over the failure callback. onFinish runs after either outcome.
     */
    internal fun request(path: String, method: String = "GET", body: JSONObject? = null, success: (JSONObject) -> Unit, failure: (String) -> Unit = { status!!.text = it }, onFinish: () -> Unit = {}) {
        val url = base + path; val credential = token; val generation = epoch
        executor.execute {
            val result = runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Redirects are not followed automatically, so a 3xx response goes down the
                    // failure path.
                    connection.instanceFollowRedirects = false
                    connection.requestMethod = method; connection.connectTimeout = 8000; connection.readTimeout = 8000
                    if (credential.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer $credential")
                    if (body != null) {
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                    val code = connection.responseCode
                    val responseBody = if (code in 200..299) connection.inputStream else connection.errorStream
                    // A missing body yields an empty object. A body that is not JSON throws, and
                    // that is reported as a connection failure.
                    val json = responseBody?.bufferedReader()?.use { JSONObject(it.readText()) } ?: JSONObject()
                    // Any non-2xx status becomes a SiteFailure carrying the site's code and title.
                    // Without a title, the message falls back to the status number, for example
                    // Request failed (403).
                    if (code !in 200..299) throw SiteFailure(json.optString("code"), json.optString("title", "Request failed (" + code + ")."))
                    json
                } finally {
                    connection.disconnect()
                }
            }
            handler.post {
                if (epoch == generation && !isDestroyed) {
                    result.onSuccess(success)
                    result.onFailure {
                        if (it !is SiteFailure || !showAccountLimit(it.code)) failure(it.message ?: "Could not connect to the site.")
                    }
                    onFinish()
                }
            }
        }
    }

    /**
     * Clears streamId before sending, so repeated calls report each id at most once. The release
     * is sent without result handling, and only while signed in.
     */
    internal fun releaseStream() {
        val old = streamId
        streamId = ""
        if (old.isNotEmpty() && token.isNotEmpty()) request("/api/app/stream-release", "POST", JSONObject().put("streamId", old), success = {}, failure = {})
    }

    private fun closePlayer() {
        // releaseStream() runs before the player closes. setFullScreen(false) runs while videoView
        // is still set, because it needs the view to move the player back inline.
        releaseStream(); setFullScreen(false); videoView = null; window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); checking = false; handler.removeCallbacks(heartbeatRunnable)
        preview?.stopPlayback(); preview = null
        current?.close(); current = null
        offlineVideo?.close(); offlineVideo = null
        downloadHeights = emptyList(); downloadAudio = emptyList()
    }

    /**
     * Pauses media when the activity leaves the foreground. The player stays loaded.
     */
    override fun onPause() { current?.core?.getMedia3Player()?.pause(); super.onPause() }
    /**
     * Closes playback before stopping the executor. shutdownNow interrupts running requests, and
     * their posted results are dropped once isDestroyed is true.
     */
    override fun onDestroy() { closePlayer(); executor.shutdownNow(); super.onDestroy() }

    /**
     * ARGB colours for the dark theme, the current and previous hosted site origins, and player
     * controls removed from every protected player.
     */
    companion object {
        private val backgroundColor = 0xFF11171A.toInt()
        private val panelColor = 0xFF1A2429.toInt()
        private val textColor = 0xFFEFF4FF.toInt()
        private val secondaryColor = 0xFFAAB9D0.toInt()
        private val accentColor = 0xFFE8C792.toInt()
        private const val hosted = "https://developer.vendor.example/php-moviestudio-app-demo"
        private const val previousHosted = "https://developer.vendor.example/php-sample-with-app"
        private val excluded = setOf("sleep", "more", "chapters", "transcript", "bookmarks", "information", "about")
    }
}
