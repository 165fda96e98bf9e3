package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 扫码查看的群信息。
 */
@Serializable
data class GroupScanInfo(
    val groupId: String = "",
    val groupName: String = "",
    val portrait: String = ""
)
