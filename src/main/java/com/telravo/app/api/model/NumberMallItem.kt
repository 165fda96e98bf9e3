/*
 * Serializable record for one listed number and its pricing, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes: numberType becomes "user",
 * saleStatus "available", status 1, and the prices zero.
 */
@Serializable
data class NumberMallItem(
  val id: String = "",
  @SerialName("number_type") val numberType: String = "user",
  val number: String = "",
  val category: String = "",
  @SerialName("tag_id") val tagId: String = "",
  @SerialName("sub_tag_id") val subTagId: String = "",
  val title: String = "",
  val description: String = "",
  @SerialName("price_cents") val priceCents: Int = 0,
  @SerialName("price_yuan") val priceYuan: Double = 0.0,
  @SerialName("sale_status") val saleStatus: String = "available",
  val sort: Int = 0,
  val status: Int = 1,
  @SerialName("create_time") val createTime: String = "",
  @SerialName("update_time") val updateTime: String = "",
)
