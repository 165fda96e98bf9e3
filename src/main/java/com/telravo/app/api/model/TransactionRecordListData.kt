package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 交易流水分页，附区间收入 / 支出合计 */
@Serializable
data class TransactionRecordListData(
    val list: List<TransactionRecord> = emptyList(),
    val total: Long = 0,
    @SerialName("total_income") val totalIncome: Double = 0.0,
    @SerialName("total_expense") val totalExpense: Double = 0.0,
)
