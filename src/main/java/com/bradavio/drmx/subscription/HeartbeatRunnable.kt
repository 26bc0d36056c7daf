/*
 * Runs a self-rescheduling stream heartbeat on the activity's handler, repeating every 2000 ms
 * while checking stays true. In offline mode it releases the stream. With a stream id and playback
 * info, it POSTs the id and reschedules only from the request's last callback. If the reply
 * reports the session inactive, it calls catalog with a stop message.
 */
package com.bradavio.drmx.subscription

import org.json.JSONObject

class HeartbeatRunnable internal constructor(private val mainActivity: MainActivity) : Runnable {
    override fun run() {
        // Returning without posting ends the loop until something posts this runnable again.
        if (!mainActivity.checking) {
            return
        }
        val player = mainActivity.current
        val offline = player != null && player.offlineMode
        // Offline playback holds no online stream: release it and poll again later.
        if (offline) {
            mainActivity.releaseStream()
            mainActivity.handler.postDelayed(this, 2000)
            return
        }
        if (mainActivity.streamId.isNotEmpty()) {
            val playbackInfo = mainActivity.current?.core?.playbackInfo
            if (playbackInfo != null) {
                // Captured so callbacks that arrive after the stream id changes are ignored and do
                // not restart this chain.
                val id = mainActivity.streamId
                if (mainActivity.checking) {
                    mainActivity.request(
                        "/api/app/stream-heartbeat", "POST", JSONObject().put("streamId", id),
                        { account: JSONObject ->
                            if (!account.optBoolean("active") && mainActivity.checking && mainActivity.streamId == id) {
                                mainActivity.catalog("Playback stopped. This online session is no longer active.")
                            }
                        },
                        { _: String -> },
                        {
                            if (mainActivity.checking && mainActivity.streamId == id) mainActivity.handler.postDelayed(
                                this,
                                2000
                            )
                        })
                }
                // No direct repost here, so no second timer runs alongside the pending request.
                return
            }
        }
        // With no stream id or no playback info yet, just poll again after 2 s.
        mainActivity.handler.postDelayed(this, 2000)
    }
}
