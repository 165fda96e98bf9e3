package com.telravo.app.api

/**
 * 商家端登录会话已失效。
 */
class MerchantSessionExpiredException(message: String) : RuntimeException(message)
