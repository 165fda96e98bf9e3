package com.telravo.app.features.contacts

/**
 * 好友 Item UI 模型
 */
data class ContactItemUI(
    val userID: String,
    val showName: String,
    val faceURL: String,
    val remark: String,
    val section: String,
    // VIP 信息
    val isVip: Boolean = false,
    val vipLevel: Long = 0,
    // 是否是靓号
    val isPrettyNumber: Boolean = false,
    // 是否允许分享名片
    val allowShareCard: Boolean = true
)
