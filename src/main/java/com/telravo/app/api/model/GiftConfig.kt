package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 可赠送的礼物；animation 为动效标识 */
@Serializable
data class GiftConfig(
    val id: Long = 0,
    val name: String = "",
    val icon: String = "",
    val animation: String = "",
)
