package com.telravo.app.core.nsfw

import kotlinx.serialization.Serializable

/** 远程 API 响应 */
@Serializable
data class NsfwRemoteResponse(
    val code: Int = 0,
    val message: String = "",
    val data: NsfwRemoteData? = null
)
