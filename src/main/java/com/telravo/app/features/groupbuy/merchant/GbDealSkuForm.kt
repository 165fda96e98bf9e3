/*
 * All ten fields are strings; stock and limitPerUser default to "0", totalUses to "1", the rest
 * empty.
 */
package com.telravo.app.features.groupbuy.merchant

data class GbDealSkuForm(
  val id: String = "",
  val skuCode: String = "",
  val specName: String = "",
  val saleYuan: String = "",
  val originalYuan: String = "",
  val stock: String = "0",
  val limitPerUser: String = "0",
  val totalUses: String = "1",
  val faceValueYuan: String = "",
  val thresholdYuan: String = "",
)
