/*
 * Drops stale reason selections after the reason list changes. An empty list changes nothing.
 * Otherwise any unknown code clears a multi-select, or resets a single select to the first listed
 * code.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 同步 selectedCodes 与 currentReasons 的有效性（原因列表更新后）。
 * 若已选中存在不属于当前列表的 code：多选清空，单选重置为首项。
 */
internal fun MutableState<Set<String>>.syncSelectedCodes(
    multiSelect: Boolean,
    currentReasons: State<List<ReportReasonOption>>
) {
    val validCodes = currentReasons.value.map { it.code }.toSet()
    if (validCodes.isEmpty()) {
        return
    }
    if (value.any { it !in validCodes }) {
        value = if (multiSelect) emptySet() else setOf(validCodes.first())
    }
}
