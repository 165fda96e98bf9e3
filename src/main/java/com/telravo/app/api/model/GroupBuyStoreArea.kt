package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 门店筛选区域（区/县） */
@Serializable
data class GroupBuyStoreArea(val name: String = "")
