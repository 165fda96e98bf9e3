package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 金豆兑换结果 */
@Serializable
data class ExchangeResponse(
    val coins: Int = 0,
)
