/*
 * Models the backend's answers for streaming sessions and offline license sessions, and parses
 * them from JSON text. PlaybackSessionJson.parse builds a PlaybackSession, and its drm function is
 * also used by OfflineLicenseSessionJson, so both answer types read the DRM block the same way.
 * Each of the drm, release and heartbeat objects carries its own authorization object. The
 * heartbeat is optional, while every other object and field read with a getX call is required.
 */
package com.bradavio.drmx.player

import org.json.JSONObject

/** A header the SDK sends as "headerName: scheme value". */
data class PlaybackSessionAuthorization(val headerName: String, val scheme: String, val value: String)

/**
 * The DRM system, license server and header the license requests use.
 */
data class PlaybackSessionDrm(
    val system: String,
    val licenseServerUrl: String,
    val authorization: PlaybackSessionAuthorization,
)

/**
 * The HTTP method and URL used to end the session, with its own authorization.
 */
data class PlaybackSessionRelease(val method: String, val url: String, val authorization: PlaybackSessionAuthorization)

data class PlaybackSessionHeartbeat(val url: String, val authorization: PlaybackSessionAuthorization)

/** A streaming session; maximumHeight is the backend's height cap for it. */
data class PlaybackSession(
    val contentId: String,
    val drmSystem: String,
    val manifestUrl: String,
    val maximumHeight: Int,
    val drm: PlaybackSessionDrm,
    val release: PlaybackSessionRelease,
    val heartbeat: PlaybackSessionHeartbeat?,
)

/**
 * Offline limits: height cap, permitted track types and whether renewal is permitted.
 */
data class OfflineLicensePolicy(val maximumHeight: Int, val allowedTrackTypes: List<String>, val renewAllowed: Boolean)

/** playerBranding stays JSON text. */
data class OfflineLicenseSession(
    val contentId: String,
    val drmSystem: String,
    val manifestUrl: String,
    val offlineLicenseId: String,
    val drm: PlaybackSessionDrm,
    val policy: OfflineLicensePolicy,
    val playerBranding: String?,
)

/**
 * wireValue holds the lowercase text form of each operation, separate from the enum constant name.
 */
enum class OfflineLicenseOperation(val wireValue: String) { ACQUIRE("acquire"), RENEW("renew"), RELEASE("release") }

/** Missing required fields throw JSONException. */
internal object PlaybackSessionJson {
    /**
     * maximumHeight comes from the nested policy object, not from a top-level field; for example
     * {"policy":{"maximumHeight":720}} gives 720.
     */
    fun parse(text: String): PlaybackSession {
        val json = JSONObject(text)
        // Held once because release supplies method, URL and authorization.
        val release = json.getJSONObject("release")
        return PlaybackSession(
            json.getString("contentId"),
            json.getString("drmSystem"),
            json.getString("manifestUrl"),
            json.getJSONObject("policy").getInt("maximumHeight"),
            drm(json.getJSONObject("drm")),
            PlaybackSessionRelease(release.getString("method"), release.getString("url"), authorization(release)),
            json.optJSONObject("heartbeat")?.let { PlaybackSessionHeartbeat(it.getString("url"), authorization(it)) },
        )
    }

    /**
     * Not private, because OfflineLicenseSessionJson parses its drm object with it as well.
     */
    fun drm(json: JSONObject) = PlaybackSessionDrm(json.getString("system"), json.getString("licenseServerUrl"), authorization(json))

    /**
     * Reads the "authorization" child of the given object, so drm, release and heartbeat each need
     * their own.
     */
    private fun authorization(parent: JSONObject) = parent.getJSONObject("authorization").let {
        PlaybackSessionAuthorization(it.getString("headerName"), it.getString("scheme"), it.getString("value"))
    }
}

internal object OfflineLicenseSessionJson {
    /**
     * playerBranding is kept only if it is a JSON object, re-serialized to text; a missing field
     * or any other type gives null.
     */
    fun parse(text: String): OfflineLicenseSession {
        val json = JSONObject(text)
        val policy = json.getJSONObject("policy")
        // List(length, getString) copies each array entry in order and throws if an entry cannot
        // be read as a string.
        val types = policy.getJSONArray("allowedTrackTypes")
        return OfflineLicenseSession(
            json.getString("contentId"),
            json.getString("drmSystem"),
            json.getString("manifestUrl"),
            json.getString("offlineLicenseId"),
            PlaybackSessionJson.drm(json.getJSONObject("drm")),
            OfflineLicensePolicy(policy.getInt("maximumHeight"), List(types.length(), types::getString), policy.getBoolean("renewAllowed")),
            json.optJSONObject("playerBranding")?.toString(),
        )
    }
}
