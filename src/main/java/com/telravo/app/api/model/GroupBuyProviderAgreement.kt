package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 协议信息：标题、版本与地址 */
@Serializable
data class GroupBuyProviderAgreement(
    val title: String = "",
    val version: String = "",
    val url: String = "",
)
