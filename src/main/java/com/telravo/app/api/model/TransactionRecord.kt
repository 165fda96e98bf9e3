/*
 * Holds one transaction entry decoded from JSON by kotlinx.serialization, with @SerialName mapping
 * each snake_case key onto a camelCase property, and nests an optional TransactionDetailData for
 * extra detail.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes. Group fields and
 * transactionDetail default to null rather than to zero or an empty string.
 */
@Serializable
data class TransactionRecord(
    val id: Long = 0,
    @SerialName("user_id") val userId: Long = 0,
    @SerialName("related_user_id") val relatedUserId: Long = 0,
    val amount: Long = 0,
    @SerialName("action_type") val actionType: Int = 0,
    @SerialName("platform_amount") val platformAmount: Long = 0,
    @SerialName("transaction_type") val transactionType: String = "",
    val remark: String = "",
    @SerialName("out_trade_no") val outTradeNo: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("related_user_name") val relatedUserName: String = "",
    @SerialName("related_user_no") val relatedUserNo: String = "",
    @SerialName("related_user_avatar") val relatedUserAvatar: String = "",
    @SerialName("related_user_is_pretty_number") val relatedUserIsPrettyNumber: Boolean = false,
    @SerialName("group_id") val groupId: Long? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("balance_after") val balanceAfter: Long = 0,
    @SerialName("transaction_detail") val transactionDetail: TransactionDetailData? = null,
)
