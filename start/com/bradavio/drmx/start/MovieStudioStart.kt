// The start: runs the customer site stand-in and launches MainActivity under Robolectric with the device
// stand-in, online, as a debug install; saves the first screen as target/start-screen.png and prints its
// texts. Run it with `mvn -B test -Dtest=MovieStudioStart` (the normal test run leaves it out).
package com.bradavio.drmx.start

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bradavio.drmx.stubs.site.CustomerSite
import com.bradavio.drmx.subscription.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MovieStudioStart {
    @Test
    fun start() {
        // A null httpsPort starts the site with HTTP only, and the printed url is that HTTP
        // address.
        val site = CustomerSite.start(httpsPort = null)
        try {
            val application = RuntimeEnvironment.getApplication()
            // The debuggable flag is ORed in, so the flags already set on the application stay as
            // they are.
            application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Attaching a capabilities object with INTERNET to the active network makes
            // connectivity checks that read NetworkCapabilities report online.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            // setup() drives the activity through create, start and resume until it is visible, so
            // its window has a size to draw.
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // This advances Robolectric's main-looper clock by 100 ms and runs the tasks due in
            // that time, so posted work can change the first screen before it is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val screen = activity.window.decorView
            val image = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(image))
            val file = File("target/start-screen.png")
            // PNG is lossless, so Bitmap.compress ignores the quality value 100 here.
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MovieStudio started; customer site stand-in at ${site.url}; screen saved to $file")
            texts(screen).forEach { println("  | $it") }
        } finally {
            // The site is stopped even when drawing or saving fails, so its ports are not left
            // bound.
            site.stop()
        }
    }

    /**
     * Walks the view tree depth first, in child order. A hidden view is skipped together with all
     * its children. EditText is tested before TextView because it is a TextView subclass: it
     * prints its hint in brackets followed by its text, while blank TextViews are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is EditText -> listOf("[${view.hint}] ${view.text}")
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
