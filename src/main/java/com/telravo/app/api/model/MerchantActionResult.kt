package com.telravo.app.api.model

/** 商家写操作的结果：服务端提示文案（空时由调用方给默认文案） */
data class MerchantActionResult(val message: String)
