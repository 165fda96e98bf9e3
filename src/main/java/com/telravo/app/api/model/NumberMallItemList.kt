package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 靓号商品分页 */
@Serializable
data class NumberMallItemList(
    val list: List<NumberMallItem> = emptyList(),
    val total: Int = 0,
)
