/*
 * Supplies the crypto primitives: MD5 and HMAC-MD5 digests, two-digit lowercase hex per byte, and
 * AES whose 16-byte key is the MD5 of the UTF-8 secret, with ciphertext carried as single-line
 * Base64.
 */
package com.telravo.app.core.network

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** ApiSigning 的平台实现：摘要、HMAC 与 AES（密钥取 secret 的 MD5，ECB/PKCS5，Base64 文本）。 */
internal fun md5Raw(input: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(input)

internal fun hmacMd5Raw(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacMD5").apply { init(SecretKeySpec(key, "HmacMD5")) }.doFinal(data)

/**
 * Masking with 0xFF maps a negative byte into 0..255, so -1 gives "ff", and padding turns 10 into
 * "0a".
 */
internal fun byteToHex(b: Byte): String = (b.toInt() and 0xFF).toString(16).padStart(2, '0')

private fun aesCipher(mode: Int, secret: String): Cipher =
    Cipher.getInstance("AES/ECB/PKCS5Padding").apply {
        init(mode, SecretKeySpec(md5Raw(secret.encodeToByteArray()), "AES"))
    }

internal fun encryptAes(secret: String, data: String): String =
    Base64.encodeToString(aesCipher(Cipher.ENCRYPT_MODE, secret).doFinal(data.encodeToByteArray()), Base64.NO_WRAP)

/**
 * Expects Base64 text as produced by encryptAes with the same secret; the decrypted bytes are read
 * as UTF-8.
 */
internal fun decryptAes(secret: String, data: String): String =
    aesCipher(Cipher.DECRYPT_MODE, secret).doFinal(Base64.decode(data, Base64.NO_WRAP)).decodeToString()
