/*
 * Four compile-time string constants, so they can be used in annotations and when branches.
 */
package com.telravo.app.api.model

object GroupBuyMerchantStoreLinkTargetType {
    const val MOBILE = "mobile"

    const val STORE_CODE = "store_code"

    const val USER_NO = "user_no"

    const val AUTO = "auto"
}
