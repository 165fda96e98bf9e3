/*
 * Every field is text; new items default to quantity "1" and unit "份".
 */
package com.telravo.app.features.groupbuy.merchant

data class GbDealItemForm(
  val name: String = "",
  val quantity: String = "1",
  val unit: String = "份",
  val valueYuan: String = "",
)
