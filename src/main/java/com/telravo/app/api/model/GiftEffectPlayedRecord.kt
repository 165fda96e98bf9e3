package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 已播放过的礼物动效 */
@Serializable
data class GiftEffectPlayedRecord(
    @SerialName("gift_id") val giftId: Long = 0,
    @SerialName("gift_animation") val giftAnimation: String = "",
    @SerialName("send_record_id") val sendRecordId: Long = 0,
)
