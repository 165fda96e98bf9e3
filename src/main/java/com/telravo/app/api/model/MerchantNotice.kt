package com.telravo.app.api.model

/** 商家通知与商城通知同一结构 */
typealias MerchantNotice = ShopNotice
