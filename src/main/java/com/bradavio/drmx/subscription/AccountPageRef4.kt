/*
 * Adapts a JSON callback into a call to accountPage on the held activity, usable as a function
 * value.
 */
package com.bradavio.drmx.subscription

import org.json.JSONObject

// Bound reference to MainActivity.accountPage.
internal class AccountPageRef4(private val receiver: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        receiver.accountPage(p1)
    }
}
