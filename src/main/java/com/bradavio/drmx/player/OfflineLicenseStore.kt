/*
 * Keeps offline license records in a private SharedPreferences file per namespace, with one JSON
 * string per content ID key. put and remove commit synchronously and pass the result to save,
 * which throws IllegalStateException when the commit returns false. get and all turn stored text
 * back into StoredOfflineLicense through decode, which mirrors encode field for field. keySetId
 * bytes are stored as Base64 without line breaks, and a null playerBranding is written as JSON
 * null and read back as null.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Stored licenses, one JSON entry per Content ID, in SharedPreferences of their own per namespace. */
internal class OfflineLicenseStore(context: Context, namespace: String) {
    /**
     * The namespace becomes part of the file name, so stores with different namespaces never see
     * each other's entries.
     */
    private val preferences = context.getSharedPreferences("drmx-offline-licenses.$namespace", Context.MODE_PRIVATE)

    /**
     * A missing key gives null, but stored text that is not valid JSON makes decode throw
     * JSONException.
     */
    fun get(contentId: String): StoredOfflineLicense? = preferences.getString(contentId, null)?.let(::decode)

    /**
     * Every String value in the file is decoded, and filterIsInstance skips values of any other
     * type.
     */
    fun all(): List<StoredOfflineLicense> = preferences.all.values.filterIsInstance<String>().map(::decode)

    /** commit() is synchronous: a failed write throws, so no caller counts an unsaved license as kept. */
    fun put(license: StoredOfflineLicense) = save(preferences.edit().putString(license.contentId, encode(license)).commit())

    /**
     * Removing a key that is not there still commits, and it fails only if the commit itself
     * returns false.
     */
    fun remove(contentId: String) = save(preferences.edit().remove(contentId).commit())

    private fun save(committed: Boolean) = check(committed) { "Could not save the offline license." }

    private fun encode(license: StoredOfflineLicense) = JSONObject()
        .put("offlineLicenseId", license.offlineLicenseId)
        .put("contentId", license.contentId)
        .put("manifestUrl", license.manifestUrl)
        .put("licenseServerUrl", license.licenseServerUrl)
        .put("maximumHeight", license.maximumHeight)
        .put("allowedTrackTypes", JSONArray(license.allowedTrackTypes))
        .put("keySetId", Base64.encodeToString(license.keySetId, Base64.NO_WRAP))
        .put("downloadedAtEpochMillis", license.downloadedAtEpochMillis)
        .put("lastVerifiedAtEpochMillis", license.lastVerifiedAtEpochMillis)
        .put("playerBranding", license.playerBranding ?: JSONObject.NULL)
        .put("drmSystem", license.drmSystem)
        .toString()

    /**
     * The getX calls throw JSONException for a missing field, and isNull is true both for JSON
     * null and for an absent key.
     */
    private fun decode(text: String): StoredOfflineLicense {
        val json = JSONObject(text)
        val types = json.getJSONArray("allowedTrackTypes")
        return StoredOfflineLicense(
            json.getString("offlineLicenseId"),
            json.getString("contentId"),
            json.getString("manifestUrl"),
            json.getString("licenseServerUrl"),
            json.getInt("maximumHeight"),
            List(types.length(), types::getString),
            Base64.decode(json.getString("keySetId"), Base64.NO_WRAP),
            json.getLong("downloadedAtEpochMillis"),
            json.getLong("lastVerifiedAtEpochMillis"),
            if (json.isNull("playerBranding")) null else json.getString("playerBranding"),
            json.getString("drmSystem"),
        )
    }
}
