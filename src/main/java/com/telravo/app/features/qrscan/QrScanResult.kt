package com.telravo.app.features.qrscan

/** 扫码结果：识别出的内链结构或纯文本 */
sealed class QrScanResult {
    /** 跳转用户资料页 */
    data class User(val userId: String) : QrScanResult()

    /** 跳转群资料页 */
    data class Group(val groupId: String) : QrScanResult()

    /** 跳转设备授权确认页 */
    data class DeviceAuth(val token: String) : QrScanResult()

    /** 跳转 PC 登录确认页 */
    data class PcLogin(
        val token: String,
        val city: String = "",
        val computerName: String = "",
    ) : QrScanResult()

    /** 纯文本，由外部决定如何展示 */
    data class Plain(val text: String) : QrScanResult()
}
