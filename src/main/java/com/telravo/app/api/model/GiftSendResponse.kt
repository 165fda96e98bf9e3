package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 送礼结果：赠送记录 id，可能为 null */
@Serializable
data class GiftSendResponse(
    val id: Long? = null,
)
