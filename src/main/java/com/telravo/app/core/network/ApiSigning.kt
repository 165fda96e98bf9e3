/*
 * Builds request signatures and offers hex-encoded MD5 and HMAC-MD5 helpers, plus thin encrypt and
 * decrypt wrappers keyed by a secret.
 */
package com.telravo.app.core.network

object ApiSigning {

    fun sign(appId: String, secret: String, timestamp: String, path: String): String {
        // Both sides must join appId, path and timestamp in exactly this order. The hex digest,
        // not raw bytes, is the HMAC input keyed by secret.
        val innerDigest = md5("$appId$path$timestamp")
        return hmacMd5(secret, innerDigest)
    }

    fun currentTimestamp(): String = currentTimeMillis().toString()

    fun md5(input: String): String =
        md5Raw(input.encodeToByteArray()).joinToString("") { byteToHex(it) }

    fun hmacMd5(key: String, data: String): String =
        hmacMd5Raw(key.encodeToByteArray(), data.encodeToByteArray()).joinToString("") { byteToHex(it) }

    fun encrypt(secret: String, data: String): String =
        encryptAes(secret, data)

    fun decrypt(secret: String, data: String): String =
        decryptAes(secret, data)
}
