package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商户自身信息：商户资料 + 钱包 + 所有者用户 ID + 入驻申请 profile。 */
@Serializable
data class MerchantMe(
    val merchant: MerchantProfile = MerchantProfile(),
    val wallet: MerchantWallet = MerchantWallet(),
    @SerialName("owner_user_id") val ownerUserId: String = "",
    @SerialName("apply_profile") val applyProfile: MerchantApplyProfile = MerchantApplyProfile()
)
