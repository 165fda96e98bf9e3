package com.telravo.app.features.chat.productshare

/**
 * 分享目标按字母分组的一节。
 */
data class ShareSection(
    val title: String,
    val targets: List<ShareTarget>,
)
