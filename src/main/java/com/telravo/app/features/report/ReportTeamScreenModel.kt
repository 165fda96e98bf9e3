/*
 * Backs a team report screen: it shows ReportTeamManager's shared records, marks them read when
 * created, fetches once at once, then polls every ten seconds. A separate manual refresh sets a
 * busy flag for the UI.
 */
package com.telravo.app.features.report

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.model.ReportRecordItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReportTeamScreenModel : ScreenModel {
    val records: StateFlow<List<ReportRecordItem>> = ReportTeamManager.records

    private val _refreshing = MutableStateFlow(false)
    val refreshing = _refreshing.asStateFlow()

    private var pollJob: Job? = null
    companion object {
        private const val POLL_MS = 10_000L
    }
    init {
        // 标记全部已读
        ReportTeamManager.markRead()
        // 进入页面立即拉取一次
        screenModelScope.launch { ReportTeamManager.refresh() }
        // 每 10 秒轮询一次（页面存活期间持续更新）
        pollJob = screenModelScope.launch {
            // Runs until screenModelScope is cancelled when the screen model is disposed.
            while (true) {
                delay(POLL_MS)
                ReportTeamManager.refresh()
            }
        }
    }
    fun refresh() {
        // Ignores repeat manual calls while one is running; polling does not set this flag, so it
        // can overlap.
        if (_refreshing.value) return
        _refreshing.value = true
        screenModelScope.launch {
            try {
                ReportTeamManager.refresh()
            } finally {
                _refreshing.value = false
            }
        }
    }
}
