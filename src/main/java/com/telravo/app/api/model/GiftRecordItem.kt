package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 礼物记录 */
@Serializable
data class GiftRecordItem(
    val id: Long = 0,
)
