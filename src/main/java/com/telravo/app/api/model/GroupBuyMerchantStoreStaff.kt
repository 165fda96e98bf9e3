/*
 * Holds one store staff record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional: a missing key decodes as an empty string or zero.
 */
@Serializable
data class GroupBuyMerchantStoreStaff(
  val id: String = "",
  @SerialName("account_id") val accountId: String = "",
  val name: String = "",
  val mobile: String = "",
  val role: String = "",
  val status: Int = 0,
  @SerialName("account_status") val accountStatus: Int = 0,
  @SerialName("create_time") val createTime: String = "",
)
