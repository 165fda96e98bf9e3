/*
 * Models the two outcomes of combining: generated combos as string-pair lists, or a rejection
 * message.
 */
package com.telravo.app.features.merchant.goods

/**
 * 「合成」的结果 —— 成功时带生成的 combos，被拒时带提示信息。
 */
internal sealed interface MerchantComboResult {
    data class Ok(val combos: List<List<Pair<String, String>>>) : MerchantComboResult
    data class Rejected(val message: String) : MerchantComboResult
}
