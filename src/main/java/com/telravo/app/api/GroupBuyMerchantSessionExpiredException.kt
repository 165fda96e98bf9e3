package com.telravo.app.api

/** 商户登录态过期。 */
class GroupBuyMerchantSessionExpiredException(message: String) : RuntimeException(message)
