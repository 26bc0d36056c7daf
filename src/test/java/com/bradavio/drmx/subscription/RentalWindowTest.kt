/*
 * Tests RentalWindow against receipt JSON. `update` takes the site's access object, `start`
 * records first play, `receipt` returns the stored record, and `check` throws
 * IllegalStateException when watching is not allowed. The device's clock advances only through the
 * main looper, while the serverNow values sit far ahead of it.
 */
package com.bradavio.drmx.subscription

import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RentalWindowTest {
    // Server times far ahead of the device's wall clock: the device clock stands "set backward".
    private val first = 4_102_444_800L
    /**
     * 48 × 3,600 seconds.
     */
    private val hours48 = 172_800L

    /**
     * Each call gives a fresh instance for the same scope and movie, so anything seen across
     * instances comes from storage.
     */
    private fun window() = RentalWindow(RuntimeEnvironment.getApplication(), "scope", "movie")

    /**
     * startBy is set 30 days after `first`.
     */
    private fun rental(firstPlayedAt: Long, serverNow: Long) = JSONObject().put("kind", "rental").put("active", true)
        .put("rental", JSONObject().put("policyVersion", 2).put("orderId", "order").put("startBy", first + 30 * 86_400L)
            .put("firstPlayedAt", firstPlayedAt).put("serverNow", serverNow))

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun firstPlayIsKeptAndStartsA48HourWindow() {
        val window = window()
        window.update(rental(0, first))
        window.start()
        // With firstPlayedAt at 0, `start` records serverNow, which is `first`.
        assertEquals(first, window.receipt()!!.getLong("firstPlayedAt"))
        advance(600)
        window.update(rental(first + 600, first + 600))
        window.start()
        // A later server value does not replace the first play that was kept.
        assertEquals(first, window.receipt()!!.getLong("firstPlayedAt"))
        // 600 + (hours48 − 601) = hours48 − 1 seconds have passed, so `check` passes; one more
        // second reaches 48 hours and it throws.
        advance(hours48 - 601)
        window.check()
        advance(1)
        assertThrows(IllegalStateException::class.java) { window.check() }
    }

    @Test
    fun purchaseNeedsOnlyActive() {
        val window = window()
        window.update(JSONObject().put("kind", "purchase").put("active", true))
        window.check()
        window.update(JSONObject().put("kind", "subscription").put("active", true))
        // A subscription kind fails `check` here, even when it is active.
        assertThrows(IllegalStateException::class.java) { window.check() }
        window.update(JSONObject().put("kind", "purchase").put("active", false))
        assertThrows(IllegalStateException::class.java) { window.check() }
    }

    @Test
    fun storedTimeOutlivesAClockSetBackward() {
        window().update(rental(first, first + hours48))
        // The second instance sees the expiry stored by the first.
        assertThrows(IllegalStateException::class.java) { window().check() }
        val later = window()
        // An earlier server time (first + 60) does not reopen the window: the later stored time is
        // kept.
        later.update(rental(first, first + 60))
        assertThrows(IllegalStateException::class.java) { later.check() }
    }
}
