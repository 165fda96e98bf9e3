/*
 * Swaps every occurrence of the accelerated host anywhere in the string for the direct host; URLs
 * without it come back unchanged.
 */
package com.telravo.app.core.media

/**
 * OSS 地址兼容：将加速域名替换为直连域名。
 */
object OssMediaUrl {

    const val ACCELERATE_HOST = "media-bucket.accelerate.example"
    const val DIRECT_HOST = "media-bucket.direct.example"

    fun preferDirect(url: String): String = when {
        url.contains(ACCELERATE_HOST) -> url.replace(ACCELERATE_HOST, DIRECT_HOST)
        else -> url
    }
}
