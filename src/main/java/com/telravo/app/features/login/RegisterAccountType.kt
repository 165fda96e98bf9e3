package com.telravo.app.features.login

/**
 * 注册账号类型枚举。
 */
enum class RegisterAccountType {
    /** 手机号注册 */
    PHONE,
    /** 邮箱注册 */
    EMAIL
}
