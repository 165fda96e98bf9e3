package com.telravo.app.api

/** 服务商登录态过期。 */
class GroupBuyProviderSessionExpiredException(message: String) : RuntimeException(message)
