/*
 * Describes what the device can play and writes it as one JSON object whose keys match the
 * property names. The three nullable fields are put as JSONObject.NULL, so they appear as explicit
 * nulls and are not dropped.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONObject

/** What this device can play, as sent to the customer backend. */
data class PlaybackPlatformCapabilities(
    val clientPlatform: String,
    val systemIds: List<String>,
    val outputs: List<String>,
    val maximumHeight: Int,
    val videoLowLatency: Boolean,
    val persistentState: Boolean,
    val widevineSecurityLevel: String?,
    val applicationVersion: String?,
    val modulePackSchemaVersion: String,
    val wiseplaySecurityLevel: String?,
) {
    /**
     * JSONObject.put with a Kotlin null removes the key, so the NULL sentinel keeps
     * widevineSecurityLevel, applicationVersion and wiseplaySecurityLevel present in the payload.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("clientPlatform", clientPlatform)
        .put("systemIds", JSONArray(systemIds))
        .put("outputs", JSONArray(outputs))
        .put("maximumHeight", maximumHeight)
        .put("videoLowLatency", videoLowLatency)
        .put("persistentState", persistentState)
        .put("widevineSecurityLevel", widevineSecurityLevel ?: JSONObject.NULL)
        .put("applicationVersion", applicationVersion ?: JSONObject.NULL)
        .put("modulePackSchemaVersion", modulePackSchemaVersion)
        .put("wiseplaySecurityLevel", wiseplaySecurityLevel ?: JSONObject.NULL)
}
