package com.telravo.app.api.model

/** 商家通知分页与商城通知分页同一结构 */
typealias MerchantNoticePage = ShopNoticePage
