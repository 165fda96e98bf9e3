package com.telravo.app.features.profile.settings

/** 支付密码操作渠道。
 * [wireValue]：SMS → `"sms"`，EMAIL → `"email"`。 */
enum class PayPassChannel(val wireValue: String) {
    /**
     * wireValue, not the constant name, is the channel's string form; keep these literals stable.
     */
    SMS("sms"),
    EMAIL("email"),
}
