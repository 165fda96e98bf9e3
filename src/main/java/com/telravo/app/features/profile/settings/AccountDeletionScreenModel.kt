/*
 * Tracks whether an account deletion request is in flight and exposes that as a read-only
 * StateFlow. deleteAccount calls the delete API on the screen model's scope and reports the result
 * with a toast.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

// 账号注销页：只负责提交期间的状态
class AccountDeletionScreenModel : ScreenModel {

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    fun deleteAccount() {
        // Calls return at once while a request runs, and also after one has succeeded, because the
        // flag is reset only on failure.
        if (_deleting.value) return
        _deleting.value = true
        screenModelScope.launch {
            try {
                MineApi.deleted()
                AppToast.show("账号已注销")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppToast.show("注销失败，请重试")
                _deleting.value = false
            }
        }
    }
}
