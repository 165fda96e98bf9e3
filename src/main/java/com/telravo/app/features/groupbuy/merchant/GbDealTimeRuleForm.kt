package com.telravo.app.features.groupbuy.merchant

/**
 * 团购商品可用时段，start / end 为 "HH:mm" 原始输入。
 */
data class GbDealTimeRuleForm(
  val start: String = "",
  val end: String = "",
)
