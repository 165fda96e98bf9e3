/*
 * Holds the detail of one transaction as decoded from JSON by kotlinx.serialization. It is a
 * single flat record whose fields cover several kinds of entry: a counterparty transfer, a group
 * packet with its sender, receivers and counts, and an entry carrying a service fee, net amount
 * and account fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransactionDetailData(
    val id: String = "",
    val kind: String = "",
    val type: Int? = null,
    val amount: Long = 0,
    val remark: String = "",
    val status: Int = 0,
    @SerialName("create_time") val createTime: String = "",
    @SerialName("counterparty_id") val counterpartyId: String = "",
    @SerialName("counterparty_name") val counterpartyName: String = "",
    @SerialName("counterparty_avatar") val counterpartyAvatar: String = "",
    @SerialName("counterparty_no") val counterpartyNo: String = "",
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false,
    @SerialName("group_id") val groupId: Long? = null,
    @SerialName("group_name") val groupName: String? = null,
    @SerialName("packet_type") val packetType: Int? = null,
    @SerialName("total_amount") val totalAmount: Long = 0,
    val count: Int = 0,
    @SerialName("received_count") val receivedCount: Int = 0,
    val blessing: String = "",
    @SerialName("sender_id") val senderId: String = "",
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("sender_avatar") val senderAvatar: String = "",
    @SerialName("sender_no") val senderNo: String = "",
    @SerialName("my_amount") val myAmount: Long = 0,
    val credited: Boolean? = null,
    @SerialName("credit_time") val creditTime: String = "",
    val receivers: List<RecordReceiver>? = null,
    @SerialName("service_fee") val serviceFee: Long = 0,
    @SerialName("net_amount") val netAmount: Long = 0,
    @SerialName("account_type") val accountType: String = "",
    @SerialName("account_no") val accountNo: String = "",
    @SerialName("real_name") val realName: String = "",
)
