package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家发送验证码的返回结果。 */
@Serializable
data class ShopMerchantSendCodeResult(
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("verify_code") val verifyCode: String = "",
)
