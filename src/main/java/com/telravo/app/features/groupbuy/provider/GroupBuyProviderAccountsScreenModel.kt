/*
 * Holds the state for a screen that lists, creates, edits, enables or disables, and deletes
 * provider sub-accounts, and exposes each piece as a read-only StateFlow. Each action clears its
 * own error text, launches a coroutine in screenModelScope that calls GroupBuyProviderApi, and on
 * success calls load() to refresh the list. Every failure first goes through handleExpired, which
 * raises expired for session-expired or 401 errors; any other failure becomes text in error or
 * formError. The submitting flag guards dialog submissions and actingId guards row actions, while
 * delete takes both. Loading starts as soon as the model is constructed.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderAccountSummary
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 团购供方后台 · 子账号管理 ScreenModel
 *
 * - listAccounts 返回的 list 直接作为列表；
 * - 401 / SessionExpired → [expired] 置为 true；
 * - 其他失败 → [error]（加载、启停、删除）或 [formError]（创建、改角色、重置密码）。
 */
class GroupBuyProviderAccountsScreenModel : ScreenModel {

    /**
     * Starts as true because init calls load() straight away, so the screen opens in the loading
     * state rather than briefly showing an empty list.
     */
    private val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()

    private val _list = MutableStateFlow<List<GroupBuyProviderAccountSummary>>(emptyList())
    val list = _list.asStateFlow()

    /** 列表级错误提示（非 401）：加载、启停、删除失败 */
    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()

    /** 弹框内提交（创建、改角色、重置密码）的错误提示 */
    private val _formError = MutableStateFlow("")
    val formError = _formError.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired = _expired.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting = _submitting.asStateFlow()

    /** 当前正在被启/禁用/删除的 accountId；非空时不接受新的启停/删除操作 */
    private val _actingId = MutableStateFlow("")
    val actingId = _actingId.asStateFlow()

    /**
     * The initial fetch runs here, so the caller doesn't need to call load() before observing
     * list.
     */
    init {
        load()
    }

    /** 拉取子账号列表 */
    fun load() {
        _loading.value = true
        // The current list is left in place during a reload; only the old error message is
        // cleared.
        _error.value = ""
        screenModelScope.launch {
            try {
                val resp = GroupBuyProviderApi.listAccounts()
                // The whole list is replaced with the response; if the request fails, the
                // previously loaded list stays visible.
                _list.value = resp.list
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = e.gbMerchantErrorText()
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 加载子账号失败: ${e.message}")
                    }
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * 创建子账号
     *
     * @param onDone 提交成功后回调，在重新加载列表之前调用。
     */
    fun create(
        mobile: String,
        name: String,
        role: String,
        password: String,
        onDone: () -> Unit,
    ) {
        // A call made while another submission is running returns without doing anything, and
        // onDone is not invoked, so a dialog relying on onDone stays open.
        if (_submitting.value) return
        _submitting.value = true
        _formError.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.createAccount(
                    mobile = mobile,
                    name = name,
                    role = role,
                    password = password,
                )
                // onDone runs before load() is called. load() starts its own coroutine, so
                // submitting turns false before the refreshed list arrives.
                onDone()
                load()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _formError.value = e.gbMerchantErrorText()
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 创建子账号失败: ${e.message}")
                    }
                }
            } finally {
                // This runs in finally, so the flag is reset after success, failure or an expired
                // session, and the next submission can go ahead.
                _submitting.value = false
            }
        }
    }

    /**
     * 修改子账号：仅修改角色
     *
     * 注：只传 role，updateAccount 的其余可选参数取默认值。
     */
    fun updateRole(
        accountId: String,
        role: String,
        onDone: () -> Unit,
    ) {
        if (_submitting.value) return
        _submitting.value = true
        _formError.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.updateAccount(
                    accountId,
                    role = role,
                )
                onDone()
                load()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _formError.value = e.gbMerchantErrorText()
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 修改子账号角色失败: ${e.message}")
                    }
                }
            } finally {
                _submitting.value = false
            }
        }
    }

    /**
     * 修改子账号：重置密码
     */
    fun resetPassword(
        accountId: String,
        password: String,
        onDone: () -> Unit,
    ) {
        // Uses the same submitting guard as create and updateRole, so at most one dialog request
        // runs at a time.
        if (_submitting.value) return
        _submitting.value = true
        _formError.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.updateAccount(
                    accountId,
                    password = password,
                )
                onDone()
                load()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _formError.value = e.gbMerchantErrorText()
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 重置子账号密码失败: ${e.message}")
                    }
                }
            } finally {
                _submitting.value = false
            }
        }
    }

    /**
     * 启用/禁用切换：status 为 1 时改为 0，否则改为 1
     */
    fun toggleStatus(account: GroupBuyProviderAccountSummary) {
        // Only one toggle or delete can run at a time across all rows, not just for the same
        // account.
        if (_actingId.value.isNotBlank()) return
        _actingId.value = account.id
        _error.value = ""
        // For example, status 1 becomes 0, while 0 or any other value, such as 2, becomes 1.
        val target = if (account.status == 1) 0 else 1
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.updateAccount(
                    account.id,
                    status = target,
                )
                load()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = e.gbMerchantErrorText()
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 更新子账号状态失败: ${e.message}")
                    }
                }
            } finally {
                // actingId is cleared in finally, so the row is unlocked even after a failure. The
                // reload launched on success runs independently.
                _actingId.value = ""
            }
        }
    }

    /**
     * 删除子账号；无论成功与否，结束后都会调用 onDone
     */
    fun delete(accountId: String, onDone: () -> Unit = {}) {
        // Checks both guards, so a delete cannot overlap a dialog submission or another row
        // action. It then takes both guards for its own duration.
        if (_actingId.value.isNotBlank() || _submitting.value) return
        _actingId.value = accountId
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.deleteAccount(accountId)
                load()
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = e.gbMerchantErrorText()
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 删除子账号失败: ${e.message}")
                    }
                }
            } finally {
                _actingId.value = ""
                _submitting.value = false
                // This runs after both guards are released, including when the session has
                // expired.
                onDone()
            }
        }
    }

    /**
     * Returns true when the error counted as an expired session, which tells the caller to skip
     * setting error text. Nothing in this class sets expired back to false.
     */
    private fun handleExpired(e: Throwable): Boolean {
        val expired =
            e is GroupBuyProviderSessionExpiredException ||
                (e is ApiException && e.code == 401)
        if (expired) {
            _expired.value = true
        }
        return expired
    }

    override fun onDispose() {
        super.onDispose()
    }

    companion object {
        /**
         * Used only in the debug println calls.
         */
        private const val TAG = "GroupBuyProviderAccounts"
    }
}
