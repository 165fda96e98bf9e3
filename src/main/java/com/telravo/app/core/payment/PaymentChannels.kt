package com.telravo.app.core.payment

/** 支付渠道标识 */
object PaymentChannels {
    /** 开发用模拟渠道：渠道列表为空或拉取失败时的占位 */
    const val MOCK = "mock"
}
