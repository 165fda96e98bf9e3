package com.telravo.app.features.login

/**
 * 注册页面的两种模式。
 */
enum class RegisterPageMode {
    /** 标准注册 */
    Register,
    /** 忘记密码 */
    ForgotPassword
}
