/*
 * Wraps a list of store staff records with a separately sent total.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreStaffList(
  val list: List<GroupBuyMerchantStoreStaff> = emptyList(),
  val total: Long = 0,
)
