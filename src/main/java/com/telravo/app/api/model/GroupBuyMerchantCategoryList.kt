package com.telravo.app.api.model

import kotlinx.serialization.Serializable

// ── 分类 ──────────────────────────────────────────────

@Serializable
data class GroupBuyMerchantCategoryList(
  val list: List<GroupBuyMerchantCategoryNode> = emptyList(),
)
