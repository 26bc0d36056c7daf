// Stand-in for the DRM license service (a Widevine license server) behind the customer site's
// license URL. Its only counterpart is WidevineModuleShadow: key requests and licenses are plain JSON.
package com.bradavio.drmx.stubs.device

import org.json.JSONObject

/** What the site's license authorization allows: one content, offline or not, until a deadline. */
class LicenseGrant(
  val contentId: String,
  val offline: Boolean,
  val expiresAtEpochSeconds: Long?,
)

/** A refused key request; the site answers 403 with {"code", "title"}. */
class LicenseRefused(val code: String, val title: String) : Exception(title)

class LicenseService(private val clock: () -> Long) {
  /** Answers a key request of WidevineModuleShadow with license bytes, or throws LicenseRefused. */
  fun answer(request: ByteArray, grant: LicenseGrant): ByteArray {
    val keyRequest =
      runCatching { JSONObject(String(request, Charsets.UTF_8)) }
        .getOrElse { throw LicenseRefused("license_request_invalid", "The key request cannot be read.") }
    val type = keyRequest.optString("type")
    if (keyRequest.optString("contentId") != grant.contentId) {
      throw LicenseRefused("license_content_mismatch", "This license is for another title.")
    }
    if (type == TYPE_RELEASE) {
      return json(JSONObject().put("type", TYPE_RELEASE))
    }
    if (type != TYPE_STREAMING && type != TYPE_OFFLINE) {
      throw LicenseRefused("license_request_invalid", "The key request type is unknown.")
    }
    if (type == TYPE_OFFLINE && !grant.offline) {
      throw LicenseRefused("license_offline_not_allowed", "This title cannot be kept offline.")
    }
    val remaining = grant.expiresAtEpochSeconds?.let { it - clock() } ?: Long.MAX_VALUE
    if (remaining <= 0) throw LicenseRefused("license_expired", "Access to this title has ended.")
    return json(
      JSONObject()
        .put("type", type)
        .put("contentId", grant.contentId)
        .put("licenseDurationSeconds", remaining)
        .put("playbackDurationSeconds", remaining),
    )
  }

  private fun json(answer: JSONObject): ByteArray = answer.toString().toByteArray(Charsets.UTF_8)

  companion object {
    const val TYPE_STREAMING = "streaming"
    const val TYPE_OFFLINE = "offline"
    const val TYPE_RELEASE = "release"
  }
}
