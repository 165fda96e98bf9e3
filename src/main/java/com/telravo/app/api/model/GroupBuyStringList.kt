package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 字符串列表包装 */
@Serializable
data class GroupBuyStringList(val list: List<String> = emptyList())
