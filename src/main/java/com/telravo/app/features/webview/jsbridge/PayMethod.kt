package com.telravo.app.features.webview.jsbridge

/**
 * [BUSINESS] 支付方式标识，与 payMethod 字段对应。
 */
object PayMethod {
    const val ALIPAY = "alipay_app"
    const val WECHAT = "wechat_app"
    const val DOUYIN = "douyin_app"
    val ALL = setOf(ALIPAY, WECHAT, DOUYIN)

    /** [BUSINESS] 判断某个 payMethod 在原生侧是否已可拉起（是否属于 [ALL]）。 */
    fun isNativeReady(method: String): Boolean = method in ALL
}
