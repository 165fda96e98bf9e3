/*
 * Two ways of leaving the merchant side, logging out or re-verifying, each carrying its own title,
 * message and confirm-label text.
 */
package com.telravo.app.features.merchant.shop

/** 商家端退出类型 */
internal enum class MerchantExitKind(val title: String, val message: String, val confirm: String) {
    LOGOUT(
        title = "退出商家端",
        message = "退出后需要重新验证手机号 / 荟音号才能进入商家端。你的 App 登录状态和店铺数据不受影响。",
        confirm = "退出"
    ),
    REVERIFY(
        title = "重新验证身份",
        message = "会清掉本机的商家端登录状态，然后你重新用手机号 / 荟音号验证一次。店铺数据和 App 登录状态不受影响。",
        confirm = "重新验证"
    )
}
