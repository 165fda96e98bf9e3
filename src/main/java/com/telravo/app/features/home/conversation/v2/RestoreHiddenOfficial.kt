/*
 * Restores each of the three hidden official rows whose own badge count is above zero, checking
 * each key separately.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.State
import com.telravo.app.features.home.conversation.ConversationListScreenModel

fun restoreHiddenOfficial(
    screenModel: ConversationListScreenModel,
    officialHidden: State<Set<String>>,
    newsBadge: State<Int>,
    reportBadge: State<Int>,
    payBadge: State<Int>,
) {
    // 未读新消息时恢复隐藏的官方账号
    if (officialHidden.value.contains("fixed_news") && newsBadge.value > 0) {
        // Example: if officialHidden holds fixed_news and newsBadge is 2, that row is restored;
        // with newsBadge 0 it stays hidden.
        screenModel.restoreOfficial("fixed_news")
    }
    if (officialHidden.value.contains("fixed_report_team") && reportBadge.value > 0) {
        screenModel.restoreOfficial("fixed_report_team")
    }
    if (officialHidden.value.contains("fixed_pay_team") && payBadge.value > 0) {
        screenModel.restoreOfficial("fixed_pay_team")
    }
}
