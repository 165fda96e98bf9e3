package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * VIP 权限配置。
 */
@Serializable
data class VipPermissions(
    @SerialName("is_vip") val isVip: Boolean = false,
    @SerialName("vip_limit_enabled") val vipLimitEnabled: Boolean = false,
    @SerialName("can_voice_call") val canVoiceCall: Boolean = true,
    @SerialName("can_video_call") val canVideoCall: Boolean = true,
    @SerialName("can_view_read_receipt") val canViewReadReceipt: Boolean = false,
    @SerialName("max_group_count") val maxGroupCount: Int = 0,
    @SerialName("message_max_length") val messageMaxLength: Int = 0,
    @SerialName("video_max_seconds") val videoMaxSeconds: Int = 0,

    @SerialName("vip_voice_call_enabled") val vipVoiceCallEnabled: Boolean = true,
    @SerialName("vip_read_receipt_enabled") val vipReadReceiptEnabled: Boolean = true,
    @SerialName("vip_max_group_count") val vipMaxGroupCount: Int = 0,
    @SerialName("vip_message_max_length") val vipMessageMaxLength: Int = 0,
    @SerialName("normal_user_message_max_length") val normalUserMessageMaxLength: Int = 0,
    @SerialName("normal_user_video_max_seconds") val normalUserVideoMaxSeconds: Int = 0,
    @SerialName("non_vip_voice_call_disabled") val nonVipVoiceCallDisabled: Boolean = false,
    @SerialName("non_vip_video_call_disabled") val nonVipVideoCallDisabled: Boolean = false,
)
