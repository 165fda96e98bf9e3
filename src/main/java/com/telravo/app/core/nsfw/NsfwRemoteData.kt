package com.telravo.app.core.nsfw

import kotlinx.serialization.Serializable

/**
 * NSFW 视觉检测响应数据
 */
@Serializable
data class NsfwRemoteData(
    val blocked: Boolean = false,
    val label: String = "",
    val confidence: Float = 0f,
)
