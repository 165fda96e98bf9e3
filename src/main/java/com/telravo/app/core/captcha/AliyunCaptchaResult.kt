package com.telravo.app.core.captcha

/**
 * 阿里云验证码验证结果
 */
sealed class AliyunCaptchaResult {
    /** 验证通过，返回验证参数 */
    data class Success(val captchaVerifyParam: String) : AliyunCaptchaResult()
    /** 验证失败或出错 */
    data class Error(val message: String, val code: String? = null) : AliyunCaptchaResult()
    /** 用户取消 */
    data object Cancelled : AliyunCaptchaResult()
}
