package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群打赏设置：收款方 + 最低打赏金额（分） */
@Serializable
data class RewardSettingData(
    @SerialName("receiver_user_id") val receiverUserId: Long? = null,
    @SerialName("receiver_user_no") val receiverUserNo: String = "",
    @SerialName("receiver_nickname") val receiverNickname: String = "",
    @SerialName("min_reward_amount") val minRewardAmount: Long = 0,
)
