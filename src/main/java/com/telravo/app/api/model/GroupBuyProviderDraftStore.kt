package com.telravo.app.api.model

/** 代建草稿里的门店：服务商侧与商家侧读的是同一份草稿 */
typealias GroupBuyProviderDraftStore = GroupBuyMerchantProviderDraftStore
