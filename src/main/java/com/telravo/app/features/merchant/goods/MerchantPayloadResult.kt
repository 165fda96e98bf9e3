package com.telravo.app.features.merchant.goods

/** 提交载荷的构建结果。 */
sealed interface MerchantPayloadResult {
    /**
     * Request body for create/update goods.
     */
    data class Ok(val payload: Map<String, Any>) : MerchantPayloadResult
    /**
     * Carries a message instead of a payload.
     */
    data class Invalid(val message: String) : MerchantPayloadResult
}
