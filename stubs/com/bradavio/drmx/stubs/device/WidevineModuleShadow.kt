// Stand-in for the device's Widevine DRM module: a Robolectric shadow of android.media.MediaDrm's
// native layer (the platform's Java code in MediaDrm keeps running). Key requests and licenses are
// plain JSON for LicenseService, its only counterpart; offline key sets live in this process.
package com.bradavio.drmx.stubs.device

import android.media.DeniedByServerException
import android.media.MediaDrm
import android.media.UnsupportedSchemeException
import androidx.media3.common.C
import androidx.media3.extractor.mp4.PsshAtomUtil
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

@Implements(MediaDrm::class)
class WidevineModuleShadow {
  /** Keys a session or key set holds; deadlines are epoch seconds on [clock]. */
  private class Keys(
    val contentId: String,
    val licenseDeadline: Long,
    val playbackDeadline: Long,
  )

  private class Session {
    var keys: Keys? = null
    var keySetId: String? = null
    var requestedContentId: String? = null
  }

  private val sessions = ConcurrentHashMap<String, Session>()

  @Implementation
  protected fun native_setup(mediaDrm: Any?, uuid: ByteArray, appPackageName: String?) {
    if (!isWidevine(uuid)) throw UnsupportedSchemeException("Only Widevine is on this device.")
  }

  /**
   * The requested level is ignored: every session opens the same way, and getSecurityLevel later
   * reports HW_SECURE_ALL. The real MediaDrm opens the session at the level asked for.
   */
  @Implementation
  protected fun openSessionNative(level: Int): ByteArray {
    val id = "session-" + counter.incrementAndGet()
    sessions[id] = Session()
    return id.toByteArray()
  }

  @Implementation
  protected fun closeSessionNative(sessionId: ByteArray) {
    sessions.remove(String(sessionId))
  }

  @Implementation
  protected fun getKeyRequestNative(
    scope: ByteArray,
    init: ByteArray?,
    mimeType: String?,
    keyType: Int,
    optionalParameters: HashMap<String, String>?,
  ): MediaDrm.KeyRequest {
    val request = JSONObject().put("securityLevel", SECURITY_LEVEL)
    val requestType: Int
    if (keyType == MediaDrm.KEY_TYPE_RELEASE) {
      val keySetId = String(scope)
      val keys = keySets[keySetId] ?: throw IllegalArgumentException("Unknown key set.")
      request.put("type", LicenseService.TYPE_RELEASE).put("contentId", keys.contentId)
      requestType = MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE
    } else {
      val session = session(scope)
      val contentId =
        if (init != null && init.isNotEmpty()) {
          val data = PsshAtomUtil.parseSchemeSpecificData(init, C.WIDEVINE_UUID)
            ?: throw IllegalArgumentException("The init data is no Widevine pssh.")
          String(data, Charsets.UTF_8)
        } else {
          session.keys?.contentId ?: throw IllegalArgumentException("No init data and no keys to renew.")
        }
      session.requestedContentId = contentId
      val offline = keyType == MediaDrm.KEY_TYPE_OFFLINE
      request
        .put("type", if (offline) LicenseService.TYPE_OFFLINE else LicenseService.TYPE_STREAMING)
        .put("contentId", contentId)
      requestType =
        if (session.keys == null) MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL
        else MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL
    }
    val keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest::class.java)
    ReflectionHelpers.setField(keyRequest, "mData", request.toString().toByteArray(Charsets.UTF_8))
    ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "")
    ReflectionHelpers.setField(keyRequest, "mRequestType", requestType)
    return keyRequest
  }

  @Implementation
  fun provideKeyResponse(scope: ByteArray, response: ByteArray): ByteArray {
    val license =
      runCatching { JSONObject(String(response, Charsets.UTF_8)) }
        .getOrElse { throw DeniedByServerException("The license cannot be read.") }
    val type = license.optString("type")
    if (type == LicenseService.TYPE_RELEASE) {
      keySets.remove(String(scope))
      return ByteArray(0)
    }
    val session = session(scope)
    val contentId = license.optString("contentId")
    if (contentId != session.requestedContentId) throw DeniedByServerException("The license is for other content.")
    val offline = type == LicenseService.TYPE_OFFLINE
    if (!offline && type != LicenseService.TYPE_STREAMING) throw DeniedByServerException("Unknown license type.")
    val now = clock()
    val keys =
      Keys(
        contentId,
        deadline(now, license.getLong("licenseDurationSeconds")),
        deadline(now, license.getLong("playbackDurationSeconds")),
      )
    session.keys = keys
    if (!offline) return ByteArray(0)
    val keySetId = session.keySetId ?: ("keyset-" + counter.incrementAndGet())
    keySets[keySetId] = keys
    session.keySetId = keySetId
    return keySetId.toByteArray()
  }

  @Implementation
  fun restoreKeys(sessionId: ByteArray, keySetId: ByteArray) {
    val session = session(sessionId)
    session.keys = keySets[String(keySetId)] ?: throw IllegalArgumentException("Unknown key set.")
    session.keySetId = String(keySetId)
  }

  @Implementation
  fun queryKeyStatus(sessionId: ByteArray): HashMap<String, String> {
    val keys = session(sessionId).keys ?: return HashMap()
    val now = clock()
    return hashMapOf(
      "LicenseDurationRemaining" to remaining(now, keys.licenseDeadline).toString(),
      "PlaybackDurationRemaining" to remaining(now, keys.playbackDeadline).toString(),
    )
  }

  @Implementation
  fun getOfflineLicenseKeySetIds(): List<ByteArray> = keySets.keys.map { it.toByteArray() }

  @Implementation
  fun removeOfflineLicense(keySetId: ByteArray) {
    keySets.remove(String(keySetId)) ?: throw IllegalArgumentException("Unknown key set.")
  }

  @Implementation
  fun getSecurityLevel(sessionId: ByteArray): Int {
    session(sessionId)
    return MediaDrm.SECURITY_LEVEL_HW_SECURE_ALL
  }

  @Implementation
  fun getPropertyString(name: String): String =
    when (name) {
      MediaDrm.PROPERTY_VENDOR -> "Google"
      MediaDrm.PROPERTY_VERSION -> "18.0.0"
      "securityLevel" -> SECURITY_LEVEL
      else -> throw IllegalArgumentException("Unknown property $name")
    }

  /**
   * This always answers false, even though sessions report HW_SECURE_ALL. On a real Widevine
   * device, hardware-secure levels call for a secure decoder.
   */
  @Implementation
  fun requiresSecureDecoder(mime: String, level: Int): Boolean = false

  @Implementation
  fun native_release() {
    sessions.clear()
  }

  private fun session(id: ByteArray): Session =
    sessions[String(id)] ?: throw IllegalStateException("The session is not opened.")

  companion object {
    const val SECURITY_LEVEL = "L1"

    /** The device's clock in epoch seconds; a test may move it. */
    @Volatile
    @JvmStatic
    var clock: () -> Long = ::systemSeconds

    private val keySets = ConcurrentHashMap<String, Keys>()
    private val counter = AtomicLong()

    // Only the UUID is checked, and mimeType and securityLevel are ignored. The real MediaDrm also
    // answers false for a container type or security level that the scheme cannot serve.
    @Implementation
    @JvmStatic
    fun isCryptoSchemeSupportedNative(uuid: ByteArray, mimeType: String?, securityLevel: Int): Boolean =
      isWidevine(uuid)

    /** Forgets every offline key set and resets the clock; each Robolectric test starts here. */
    @JvmStatic
    fun reset() {
      keySets.clear()
      clock = ::systemSeconds
    }

    private fun systemSeconds(): Long = System.currentTimeMillis() / 1000

    private fun isWidevine(uuid: ByteArray): Boolean {
      val buffer = ByteBuffer.wrap(uuid)
      return uuid.size == 16 && UUID(buffer.long, buffer.long) == C.WIDEVINE_UUID
    }

    private fun deadline(now: Long, seconds: Long): Long =
      if (seconds >= Long.MAX_VALUE - now) Long.MAX_VALUE else now + seconds

    private fun remaining(now: Long, deadline: Long): Long =
      if (deadline == Long.MAX_VALUE) Long.MAX_VALUE else maxOf(0, deadline - now)
  }
}
