/*
 * Adapts a JSON callback into a call to watch on the held activity, usable as a function value.
 */
package com.bradavio.drmx.subscription

import org.json.JSONObject

// Bound reference to MainActivity.watch.
internal class CatalogWatchRef(private val receiver: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(p1: JSONObject) {
        receiver.watch(p1)
    }
}
