package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 三方支付通道开关；默认全部关闭（配置未取到时不展示三方渠道） */
@Serializable
data class PaymentChannelsConfig(
    @SerialName("wechat_pay_enabled") val wechatPayEnabled: Boolean = false,
    @SerialName("alipay_pay_enabled") val alipayPayEnabled: Boolean = false,
    @SerialName("douyin_pay_enabled") val douyinPayEnabled: Boolean = false,
)
