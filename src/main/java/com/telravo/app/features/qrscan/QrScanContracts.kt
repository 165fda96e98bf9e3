/*
 * Classifies scanned QR text and prepares payment links. parseQrScanResult strips an optional scan
 * prefix, then picks a QrScanResult from the first matching friend, group, device-login or
 * PC-login prefix, falling back to Plain with the untrimmed input. buildAlipayPaymentUrl passes
 * app-scheme links through and wraps web links as an escaped query parameter. decodeQrFromUrl
 * saves a downloaded image to the cache directory and hands its path to decodeQrFromImage.
 */
package com.telravo.app.features.qrscan

import com.telravo.app.core.network.createPlatformEngine
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.util.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.call.body
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "QrScanContracts"
/** 扫码结果格式前缀 */
private const val PREFIX_SCAN = "scan:"
private const val PREFIX_USER = "friend:"
private const val PREFIX_GROUP = "group:"

private const val PREFIX_DEVICE_LOGIN = "device_login:"
private const val PREFIX_PC_LOGIN = "pc_login:"

/**
 * 识别支付宝付款码/收款码。
 */
private val ALIPAY_QR_PATTERNS = listOf(
    // 支付宝官方动态码地址: https://qr.alipay.com/...
    Regex("^https?://qr\\.alipay\\.com/", RegexOption.IGNORE_CASE),
    // 支付宝 App Link Scheme
    Regex("^alipays?://", RegexOption.IGNORE_CASE),
    // 支付宝域名变体
    Regex("^https?://.*alipay\\.com/", RegexOption.IGNORE_CASE),
)

/**
 * Trims first so leading spaces don't defeat the ^-anchored patterns; blank input is never a
 * payment code.
 */
fun isAlipayPaymentQr(qrContent: String): Boolean {
    val content = qrContent.trim()
    if (content.isBlank()) return false
    return ALIPAY_QR_PATTERNS.any { it.containsMatchIn(content) }
}

/**
 * 构建支付宝付款跳转 URL。
 */
fun buildAlipayPaymentUrl(qrContent: String): String {
    val content = qrContent.trim()
    if (content.startsWith("alipay://", ignoreCase = true) ||
        content.startsWith("alipays://", ignoreCase = true)
    ) {
        return content
    }

    if (content.startsWith("https://qr.alipay.com/", ignoreCase = true) ||
        content.contains("alipay.com/", ignoreCase = true)
    ) {
        val encoded = encodeUrlParam(content)
        return "alipays://platformapi/startapp?saId=10000007&qrcode=$encoded"
    }

    return content
}

/** 只转义 URL 参数中的分隔字符，其余字符原样保留 */
private fun encodeUrlParam(value: String): String {
    val builder = StringBuilder(value.length + 16)
    for (ch in value) {
        when (ch) {
            ' ' -> builder.append("%20")
            '#' -> builder.append("%23")
            '&' -> builder.append("%26")
            '/' -> builder.append("%2F")
            ':' -> builder.append("%3A")
            '=' -> builder.append("%3D")
            '?' -> builder.append("%3F")
            else -> builder.append(ch)
        }
    }
    return builder.toString()
}

fun parseQrScanResult(raw: String): QrScanResult {
    val trimmed = raw.trim()
    // The scan prefix is optional, so scan:group:7 and group:7 parse alike.
    val contentWithoutScanPrefix = when {
        trimmed.startsWith(PREFIX_SCAN) -> trimmed.removePrefix(PREFIX_SCAN)
        else -> trimmed
    }
    // 用户二维码: friend:<userId>
    if (contentWithoutScanPrefix.startsWith(PREFIX_USER)) {
        val userId = contentWithoutScanPrefix.removePrefix(PREFIX_USER).trim()
        // An id that is empty after trimming yields Plain with the original raw text, not the
        // trimmed one.
        return if (userId.isNotEmpty()) QrScanResult.User(userId) else QrScanResult.Plain(raw)
    }
    // 群二维码: group:<groupId>
    if (contentWithoutScanPrefix.startsWith(PREFIX_GROUP)) {
        val groupId = contentWithoutScanPrefix.removePrefix(PREFIX_GROUP).trim()
        return if (groupId.isNotEmpty()) QrScanResult.Group(groupId) else QrScanResult.Plain(raw)
    }
    // 设备登录二维码: device_login:<approvalToken>
    if (contentWithoutScanPrefix.startsWith(PREFIX_DEVICE_LOGIN)) {
        // Unlike user and group ids, the token keeps its device_login prefix; only a bare prefix
        // with nothing after it falls back to Plain.
        val token = contentWithoutScanPrefix
        return if (token.length > PREFIX_DEVICE_LOGIN.length) {
            QrScanResult.DeviceAuth(token)
        } else {
            QrScanResult.Plain(raw)
        }
    }
    // PC 端登录二维码: pc_login:<token>:<deviceName>:<osVersion>
    if (contentWithoutScanPrefix.startsWith(PREFIX_PC_LOGIN)) {
        // Example: pc_login:abc:My PC:Win:11 splits into five parts, giving token pc_login:abc,
        // device My PC and osVersion Win:11, because the parts after the third are rejoined with
        // colons.
        val parts = contentWithoutScanPrefix.split(":")
        return if (parts.size >= 4) {
            val sessionToken = "${PREFIX_PC_LOGIN}${parts[1]}"
            // The placeholder device name is mapped to an empty string.
            val deviceName = parts[2].let { if (it == "未知") "" else it }
            val osVersion = parts.drop(3).joinToString(":")
            QrScanResult.PcLogin(sessionToken, deviceName, osVersion)
        } else if (contentWithoutScanPrefix.length > PREFIX_PC_LOGIN.length) {
            // 只有 session token
            QrScanResult.PcLogin(contentWithoutScanPrefix)
        } else {
            QrScanResult.Plain(raw)
        }
    }
    return QrScanResult.Plain(raw)
}

/**
 * 从远程图片 URL 下载并识别二维码。
 *
 * 流程：
 * 1. 通过 Ktor 下载图片字节
 * 2. 将字节写入缓存目录
 * 3. 对临时文件调用 [decodeQrFromImage] 识别二维码
 */

suspend fun decodeQrFromUrl(imageUrl: String): String? = withContext(Dispatchers.Default) {
    try {
        // A fresh client is created for each call and closed in finally, so it is released whether
        // the download succeeds or throws.
        val downloadClient = HttpClient(createPlatformEngine())
        val bytes = try {
            downloadClient.get(imageUrl).body<ByteArray>()
        } finally {
            downloadClient.close()
        }
        // An empty body skips decoding and returns null.
        if (bytes.isEmpty()) return@withContext null

        // Naming by URL hash means repeat downloads of one URL overwrite the same cache file.
        val fileName = "qr_temp_${imageUrl.hashCode()}.jpg"
        val tempPath = "${FileStorage.cacheDir}/$fileName"
        FileStorage.writeBytes(tempPath, bytes)

        decodeQrFromImage(tempPath)
    } catch (e: Exception) {
        AppLogger.e(TAG, "decodeQrFromUrl 失败: $imageUrl", e)
        // Any download, write or decode failure is logged and returned as null, so callers need
        // only a null check.
        null
    }
}
