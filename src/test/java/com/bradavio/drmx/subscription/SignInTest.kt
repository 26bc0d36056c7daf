/*
 * Signs in through the app screen against the site. A site launched without an HTTPS port is
 * refused while the app is not debuggable and accepted once it is; a wrong password and a URL with
 * a path are refused. Signing in lists the movies and stores the same viewer id the site returns
 * for another installation. The second test covers the show-password toggle and the demo sign-in
 * that fills the fields.
 */
package com.bradavio.drmx.subscription

import android.content.Context
import android.text.method.PasswordTransformationMethod
import com.bradavio.drmx.stubs.site.CustomerSite
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppDriver() {
    @Test
    fun signInOpensTheSitesMoviesAndRefusesWrongPasswordsAndOtherSites() {
        // With the debuggable flag cleared, the site's URL from a launch without HTTPS is refused.
        debug(false)
        launch()
        signIn(wait = false)
        see("Enter the HTTPS customer site.")
        debug(true)
        signIn(password = "wrong", wait = false)
        see("Email or password is incorrect.")
        signIn(url = site.url + "/shop", wait = false)
        see("Enter the HTTPS customer site.")
        signIn()
        see("4K_1_Thetestdata5", "FreshOil5", "WayMaker4k")
        // The stored viewer id matches the one the site gives another installation of the same
        // account.
        assertEquals(login("other-device").getString("viewerId"), app.getSharedPreferences("sample-installation", Context.MODE_PRIVATE).getString("signed-in-viewer", null))
    }

    @Test
    fun showPasswordAndDemoSignInFillTheFields() {
        // Launched with HTTPS on port 443 for the demo sign-in.
        launch(httpsPort = 443)
        val password = field("Password")
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        click("Show password")
        assertNull(password.transformationMethod)
        click("Show password")
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        // The password is emptied so the demo sign-in has to fill it.
        password.setText("")
        click("Sign in to demo")
        assertTrue(shows("Loading demo login…"))
        until("the demo login") { field("Email").text.toString() == CustomerSite.DEMO_EMAIL }
        assertEquals(CustomerSite.PASSWORD, password.text.toString())
        // The hosted demo URL has a path, which the app's site pattern refuses.
        see("Enter the HTTPS customer site.")
        assertTrue(field("Customer site URL").text.startsWith("https://${CustomerSite.HOSTED_NAME}/"))
    }
}
