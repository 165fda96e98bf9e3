package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 申请数据：团长信息、申请详情、区域与协议 */
@Serializable
data class GroupBuyProviderApplyData(
    val provider: GroupBuyProviderInfo? = null,
    /** 申请信息 */
    val apply: GroupBuyProviderApplyDetail? = null,
    /** 所在区域 */
    val region: GroupBuyProviderRegionInfo? = null,
    val agreement: GroupBuyProviderAgreement? = null,
)
