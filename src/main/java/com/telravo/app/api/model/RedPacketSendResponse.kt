package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 发红包的结果：服务端红包 id */
@Serializable
data class RedPacketSendResponse(
    val id: Long = 0,
)
