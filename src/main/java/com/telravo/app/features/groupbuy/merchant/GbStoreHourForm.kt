package com.telravo.app.features.groupbuy.merchant

/**
 * 门店营业时段，start / end 为 "HH:mm" 原始输入。
 */
data class GbStoreHourForm(
  val start: String = "",
  val end: String = "",
)
