package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 门店筛选标签 */
@Serializable
data class GroupBuyStoreTag(val name: String = "")
