package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 金豆兑换汇率：每 1 金豆兑换的分数（100 即 1 元） */
@Serializable
data class CoinExchangeRate(
    @SerialName("exchange_rate") val exchangeRate: Int = 100,
    val description: String = "",
)
