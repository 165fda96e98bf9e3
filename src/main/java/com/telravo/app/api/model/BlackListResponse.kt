package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 黑名单列表响应包装。
 */
@Serializable
data class BlackListResponse(
    val blacks: List<BlackInfoItem> = emptyList(),
    val total: Int = 0,
)
