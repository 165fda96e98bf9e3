/*
 * Integer codes naming the kind of account a merchant withdraws funds to.
 */
package com.telravo.app.api.model

/**
 * 商家提现账户类型：
 * - [PUBLIC]：对公账户。
 * - [PERSONAL]：对私账户。
 * - [ALIPAY]：支付宝。
 */
object GroupBuyMerchantWithdrawAccountType {
    const val PUBLIC = 1
    const val PERSONAL = 2
    const val ALIPAY = 3
}
