package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 余额充值档位（分） */
@Serializable
data class BalanceRechargePackage(
    val id: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
)
