/*
 * Holds the state for a provider page that lists invite codes and merchant bindings, and runs
 * create, revoke, confirm and reject calls against GroupBuyProviderApi. Each action clears the
 * shared error, launches a coroutine in screenModelScope, and on success calls load() to refetch
 * both lists. Failures go through handleExpired first: a session expiry sets expired and leaves
 * error empty, while any other failure becomes error text. The UI reads only the read-only
 * StateFlows. creating and actingId act as busy flags that drop repeat taps while a call is
 * pending.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderBinding
import com.telravo.app.api.model.GroupBuyProviderInvite
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 供应商邀请码 + 绑定商家子页面 ScreenModel
 *
 * 覆盖：invites 列表 / 新建邀请码 / 撤销；bindings 列表 / 确认 / 拒绝。
 */
class GroupBuyProviderInvitesScreenModel : ScreenModel {

    /**
     * Selected tab index. This model only stores it, and switching tabs also clears any error
     * being shown.
     */
    private val _tab = MutableStateFlow(0)
    val tab: StateFlow<Int> = _tab.asStateFlow()

    /**
     * Starts true because init calls load() right away, so the first frame shows loading rather
     * than empty lists.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _invites = MutableStateFlow<List<GroupBuyProviderInvite>>(emptyList())
    val invites: StateFlow<List<GroupBuyProviderInvite>> = _invites.asStateFlow()

    private val _bindings = MutableStateFlow<List<GroupBuyProviderBinding>>(emptyList())
    val bindings: StateFlow<List<GroupBuyProviderBinding>> = _bindings.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    private val _creating = MutableStateFlow(false)
    val creating: StateFlow<Boolean> = _creating.asStateFlow()

    /** 新建成功后回显的邀请码 */
    private val _createdCode = MutableStateFlow("")
    val createdCode: StateFlow<String> = _createdCode.asStateFlow()

    /** 正在处理（撤销/确认/拒绝）的 id */
    private val _actingId = MutableStateFlow("")
    val actingId: StateFlow<String> = _actingId.asStateFlow()

    init {
        load()
    }

    fun setTab(value: Int) {
        _tab.value = value
        _error.value = ""
    }

    fun clearCreatedCode() {
        _createdCode.value = ""
    }

    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // The two lists are fetched one after the other, each capped at 50 entries. If the
                // invite call throws, bindings keep their previous value.
                _invites.value = GroupBuyProviderApi.listInvites(pageSize = 50).list
                _bindings.value = GroupBuyProviderApi.listBindings(pageSize = 50).list
            } catch (e: Throwable) {
                // return@launch skips the error text, but the finally block still clears loading.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderInvites] 加载邀请码/绑定失败: ${e.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    fun create(maxUses: Int, expireDays: Int, onDone: () -> Unit) {
        if (_creating.value) return
        _creating.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // onDone runs before load(). If onDone throws, the catch reports it as an error
                // even though the code was already created.
                val created = GroupBuyProviderApi.createInvite(maxUses, expireDays)
                _createdCode.value = created.code
                onDone()
                // load() starts its own coroutine, so creating is cleared in finally without
                // waiting for the refreshed lists.
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderInvites] 生成邀请码失败: ${e.message}")
            } finally {
                _creating.value = false
            }
        }
    }

    fun revoke(inviteId: String) {
        // A single actingId is shared by revoke, confirm and reject. While any one of them is
        // pending, calls to the other two are ignored as well.
        if (_actingId.value.isNotBlank()) return
        _actingId.value = inviteId
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.revokeInvite(inviteId)
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderInvites] 撤销邀请码失败: ${e.message}")
            } finally {
                _actingId.value = ""
            }
        }
    }

    fun confirm(bindingId: String) {
        if (_actingId.value.isNotBlank()) return
        _actingId.value = bindingId
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.confirmBinding(bindingId)
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderInvites] 确认绑定失败: ${e.message}")
            } finally {
                _actingId.value = ""
            }
        }
    }

    fun reject(bindingId: String) {
        if (_actingId.value.isNotBlank()) return
        _actingId.value = bindingId
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.rejectBinding(bindingId)
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [GroupBuyProviderInvites] 拒绝绑定失败: ${e.message}")
            } finally {
                _actingId.value = ""
            }
        }
    }

    /**
     * Returns true for the provider session-expired exception or for an ApiException with code
     * 401. An ApiException with code 403, for example, returns false and is shown as normal error
     * text.
     */
    private fun handleExpired(e: Throwable): Boolean {
        if (e is GroupBuyProviderSessionExpiredException ||
            (e is ApiException && e.code == 401)
        ) {
            _expired.value = true
            return true
        }
        return false
    }

    companion object {
        private const val TAG = "GroupBuyProviderInvites"
    }
}
