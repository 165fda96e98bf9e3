package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 服务商代建草稿里的门店。 */
@Serializable
data class GroupBuyMerchantProviderDraftStore(
    val name: String = "",
    val address: String = "",
)
