package com.telravo.app.features.merchant

/**
 * 商家登录方式。
 */
enum class MerchantLoginMode {
    /** 密码登录 */
    PASSWORD,

    /** 短信验证码登录 */
    SMS,
}
