package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 收件人摘要。 */
@Serializable
data class ShopLogisticsReceiver(
    val name: String = "",
    val phone: String = "",
    val address: String = "",
)
