/*
 * A click handler object that pushes the detail screen for its record's id onto AppNavigator.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.TransactionRecord
import com.telravo.app.core.navigation.AppNavigator

/** 列表项点击：打开该交易记录的详情页 */
internal class OpenRecordAction(private val record: TransactionRecord) : Function0<Unit> {
    override fun invoke() { AppNavigator.push(TransactionRecordDetailScreen(record.id)) }
}
