package com.telravo.app.api

/** 支付通道等商品配置由 [AppConfigApi] 提供 */
typealias ProductApi = AppConfigApi
