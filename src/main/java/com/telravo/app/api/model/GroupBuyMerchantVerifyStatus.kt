package com.telravo.app.api.model

// 核销状态常量：10 已核销 / 20 已撤销 / 30 待人工核对 / 40 异常
object GroupBuyMerchantVerifyStatus {
    /**
     * Plain Int codes; a status outside these four matches no constant.
     */
    const val VERIFIED = 10
    const val REVOKED = 20
    const val MANUAL = 30
    const val ABNORMAL = 40
}
