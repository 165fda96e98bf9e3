/*
 * Holds a group name and its item rows, starting with one default item.
 */
package com.telravo.app.features.groupbuy.merchant

data class GbDealContentForm(
  val groupName: String = "",
  val items: List<GbDealItemForm> = listOf(GbDealItemForm()),
)
