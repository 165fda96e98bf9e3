/*
 * Screen state for a group-buy provider's workbench, loaded from GroupBuyProviderApi into
 * read-only StateFlows that the UI observes. Construction starts load(), which fetches the
 * profile, then the dashboard, then notices, and copies profile fields into
 * GroupBuyProviderSession. The expired flag signals that the UI should leave the workbench, either
 * after an authentication failure or after logout. Other failures surface as error text instead.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderDashboard
import com.telravo.app.api.model.GroupBuyProviderMe
import com.telravo.app.api.model.GroupBuyProviderNotice
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GroupBuyProviderWorkbenchScreenModel : ScreenModel {

    /**
     * Starts true because init calls load() right away, so the first frame already shows loading.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _me = MutableStateFlow<GroupBuyProviderMe?>(null)
    val me: StateFlow<GroupBuyProviderMe?> = _me.asStateFlow()

    private val _dashboard = MutableStateFlow<GroupBuyProviderDashboard?>(null)
    val dashboard: StateFlow<GroupBuyProviderDashboard?> = _dashboard.asStateFlow()

    private val _notices = MutableStateFlow<List<GroupBuyProviderNotice>>(emptyList())
    val notices: StateFlow<List<GroupBuyProviderNotice>> = _notices.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    init {
        load()
    }

    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val me = GroupBuyProviderApi.getMe()
                _me.value = me
                // Calls run in order, so if the dashboard call throws, me is already updated while
                // dashboard and notices keep their earlier values.
                _dashboard.value = GroupBuyProviderApi.getDashboard()
                // A notices failure is swallowed and yields an empty list, so it never fails the
                // whole load.
                _notices.value = runCatching { GroupBuyProviderApi.listNotices() }.getOrDefault(emptyList())
                // Blank values and the placeholder region are stored as null
                val displayName = me?.provider?.displayName?.takeIf { it.isNotBlank() }
                val role = me?.role?.takeIf { it.isNotBlank() }
                val region = me?.region?.let { gbProviderRegionText(it) }?.takeIf { it != "—" }
                // Runs only after the dashboard call succeeds, so the session profile is not
                // updated on a failed load.
                GroupBuyProviderSession.updateProfile(displayName, role, region, me?.currentAuditStatus)
            } catch (e: Throwable) {
                // An expired session sets expired and leaves error blank.
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    AppLogger.w(TAG, "加载工作台失败: ${e.message}")
                }
            } finally {
                // Runs on both success and failure, so loading always returns to false.
                _loading.value = false
            }
        }
    }

    fun logout() {
        screenModelScope.launch {
            GroupBuyProviderApi.logout()
            // Set only after logout() returns; if it throws, the coroutine ends and expired stays
            // false.
            _expired.value = true
        }
    }

    private fun handleExpired(throwable: Throwable): Boolean {
        // A GroupBuyProviderSessionExpiredException, or an ApiException with code 401, counts as
        // expired; an ApiException with code 500 does not.
        val expiredError = throwable is GroupBuyProviderSessionExpiredException ||
            (throwable is ApiException && throwable.code == 401)
        if (!expiredError) return false
        _expired.value = true
        return true
    }

    companion object {
        private const val TAG = "GroupBuyProviderWorkbench"
    }
}
