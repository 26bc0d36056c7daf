package com.bradavio.drmx.subscription

import android.content.Context
import android.widget.VideoView
import com.bradavio.drmx.stubs.site.CustomerSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest : AppDriver() {
    @Test
    fun libraryBrowseAndDemoCheckoutOfRentBuyAndSubscribe() {
        launch()
        signIn()
        click("My library")
        see("My library", "Rent, buy, or subscribe to add movies to your library.")
        click("Browse movies")
        see("Movies", "Account & subscription")
        order("Rent · $3.99", "FreshOil5")
        see("FreshOil5", "Watch · FreshOil5")
        // WayMaker4k has no order yet, so it must not appear next to the rented title.
        assertFalse(shows("WayMaker4k"))
        click("Browse movies")
        see("Movies", "Account & subscription")
        order("Buy · $9.99", "WayMaker4k")
        click("Browse movies")
        see("Movies", "Account & subscription")
        order("Monthly access · $7.99", "MovieStudio monthly")
        see("Watch · 4K_1_Thetestdata5", "Watch · FreshOil5", "Watch · WayMaker4k")
        click("Account & subscription")
        see("Account & devices", "Rent · Simulated", "Buy · Simulated", "Subscribe · Simulated")
        val orders = account().getJSONArray("orders").let { o -> (0 until o.length()).map(o::getJSONObject) }
        // Orders come back in the order they were placed, at the prices fixed in CustomerSite's
        // PRICES: 399, 999 and 799 cents.
        assertEquals(listOf("rent" to 399, "buy" to 999, "subscribe" to 799), orders.map { it.getString("offer") to it.getInt("amount_cents") })
        // These kinds follow CustomerSite.access: the plan-included title counts as subscription,
        // the rented one as rental and the bought one as purchase.
        assertEquals(listOf("subscription", "rental", "purchase"), listOf("4K_1_Thetestdata5", "FreshOil5", "WayMaker4k").map { access(it).getString("kind") })
    }

    @Test
    fun accountPageRenewsCancelsDeletesAndSignsOut() {
        launch()
        signIn()
        click("Account & subscription")
        see("Account & devices", CustomerSite.VIEWER_EMAIL, "Monthly subscription inactive", "Your confirmed orders will appear here.")
        order("Subscribe · $7.99 / 30 days", "MovieStudio monthly")
        // The tablet only downloads, so it takes one of the two download-device slots and opens no
        // online stream; the counts checked below are "1 / 2" and "0 / 2".
        val tablet = useElsewhere("tablet", "4K_1_Thetestdata5", stream = false, download = true)
        click("Browse movies")
        see("Movies", "Account & subscription")
        click("Account & subscription")
        seeStart("Subscription active through ")
        see("Download devices 1 / 2 · Online streams 0 / 2", "Subscribe · Simulated")
        click("Cancel renewal")
        answer("Cancel renewal?", "Cancel renewal")
        see("Movies", "Renewal canceled. Your paid access continues.", "Account & subscription")
        // Canceling clears autoRenew only. paidUntil is unchanged, so access continues until that
        // time.
        assertFalse(account().getBoolean("autoRenew"))
        click("Account & subscription")
        see("Renew subscription · $7.99")
        // Deleting the tablet's download device frees its slot and signs that installation out.
        click("Delete device · tablet")
        answer("Delete download device?", "Delete device")
        see("Download devices 0 / 2 · Online streams 0 / 2")
        // The removed installation's login is no longer active, so the site's viewer check answers
        // 401 with code "unauthorized".
        assertEquals("unauthorized", call("/api/app/account", token = tablet).optString("code"))
        click("Delete demo order")
        answer("Delete demo order?", "Delete demo order")
        see("Monthly subscription inactive", "Your confirmed orders will appear here.")
        // With its only subscribe order gone, paidUntil falls back to 0, so the plan-included
        // title loses access.
        assertFalse(access("4K_1_Thetestdata5").getBoolean("active"))
        click("Back to movies")
        see("Movies", "Monthly access · $7.99")
        click("Account & subscription")
        click("Sign out")
        see("Sign in", "Sign in to demo")
        // Signing out must also remove the saved "signed-in" entry from the installation's
        // preferences.
        assertFalse(app.getSharedPreferences("sample-installation", Context.MODE_PRIVATE).contains("signed-in"))
    }

    @Test
    fun previewPlaysOnlyFromALocalSiteInADebugInstall() {
        // Debug is off before launch, so the first attempt must refuse the preview even though the
        // site serves no DRM.
        debug(false)
        launch(drm = false, httpsPort = 0)
        signIn(url = site.httpsUrl!!)
        order("Monthly access · $7.99", "MovieStudio monthly")
        click("Watch · 4K_1_Thetestdata5")
        see("Unencrypted local preview · up to 1080p", "Preview is available on the local development server only.")
        // When the preview is refused, no VideoView is created.
        assertTrue(find<VideoView>().isEmpty())
        // The flag is switched without relaunching the app. Opening the title again must now give
        // exactly one VideoView and no refusal text.
        debug(true)
        click("Back to library")
        see("Account & subscription")
        click("Watch · 4K_1_Thetestdata5")
        see("Unencrypted local preview · up to 1080p")
        assertFalse(shows("Preview is available"))
        assertEquals(1, find<VideoView>().size)
    }
}
