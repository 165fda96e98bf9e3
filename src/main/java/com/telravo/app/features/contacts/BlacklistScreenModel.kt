/*
 * Holds the blocked-user list as StateFlows for the blacklist screen. Creating the model starts a
 * load, which fetches from FriendApi, maps each entry with toUI and replaces the list. unblock
 * calls the server first and drops the row locally only after that succeeds.
 */
package com.telravo.app.features.contacts

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 黑名单页面 ViewModel
 */
class BlacklistScreenModel : ScreenModel {

    private val _items = MutableStateFlow<List<BlacklistItemUI>>(emptyList())
    val items: StateFlow<List<BlacklistItemUI>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        load()
    }

    fun load() {
        // The flag is set before launching, so a second call made before the first finishes
        // returns early instead of fetching twice.
        if (_isLoading.value) return
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val list = FriendApi.getBlackList()
                if (AppConfig.App.debug) println("🟢 [BlacklistModel] 黑名单加载完成，共 ${list.size} 位")
                _items.value = list.map { it.toUI() }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope does not show the failure toast.
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [BlacklistModel] 加载黑名单失败: ${e.message}")
                AppToast.show("加载黑名单失败")
            } finally {
                // Runs on success, failure and cancellation, so the guard never stays stuck and a
                // later load can run.
                _isLoading.value = false
            }
        }
    }

    fun unblock(userId: String) {
        if (userId.isBlank()) return
        screenModelScope.launch {
            try {
                FriendApi.removeBlack(userId)
                // The row is removed only if removeBlack returns normally; on failure the list is
                // unchanged and only a debug log is written.
                _items.update { prev -> prev.filterNot { it.userID == userId } }
                AppToast.show("已取消拉黑")
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [BlacklistModel] 取消拉黑失败: ${e.message}")
            }
        }
    }
}
