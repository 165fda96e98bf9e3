package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 交易记录详情
 */
@Serializable
data class TransactionRecordDetail(
    @SerialName("id")
    val id: Long = 0,

    @SerialName("user_id")
    val userId: Long = 0,

    @SerialName("related_user_id")
    val relatedUserId: Long = 0,

    @SerialName("amount")
    val amount: Long = 0,

    @SerialName("action_type")
    val actionType: Int = 0,

    @SerialName("transaction_type")
    val transactionType: String = "",

    @SerialName("remark")
    val remark: String = "",

    @SerialName("out_trade_no")
    val outTradeNo: String = "",

    @SerialName("create_time")
    val createTime: String = "",

    @SerialName("related_user_name")
    val relatedUserName: String = "",

    @SerialName("related_user_no")
    val relatedUserNo: String = "",

    @SerialName("related_user_avatar")
    val relatedUserAvatar: String = "",

    @SerialName("related_user_is_pretty_number")
    val relatedUserIsPrettyNumber: Boolean = false,

    @SerialName("group_id")
    val groupId: Long? = null,

    @SerialName("group_name")
    val groupName: String? = null,

    @SerialName("balance_after")
    val balanceAfter: Long = 0,

    @SerialName("transaction_detail")
    val transactionDetail: TransactionDetailData? = null
)
