package com.bradavio.drmx.player

import java.security.MessageDigest

/**
 * A stable name for one customer site, app namespace and viewer. It holds only letters, digits,
 * '_' and one '.', so it serves as a file name and a SharedPreferences key part, and after
 * '.' -> '_' as part of an SQLite table name. The viewer identity enters only through a hash.
 */
object DrmXStorageScope {
    @JvmStatic
    fun create(endpoint: String, namespace: String, identity: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(listOf(endpoint, namespace, identity).joinToString("\n").toByteArray())
        val name = namespace.replace(Regex("[^A-Za-z0-9]"), "_").take(32)
        return "drmx_$name." + digest.take(16).joinToString("") { "%02x".format(it) }
    }
}
