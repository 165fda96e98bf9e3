/*
 * Loads one merchant settlement's detail by id and exposes it, with loading, error and
 * session-expired flags, as read-only state flows for a screen to observe. load runs on creation
 * and can be called again to retry. It stops early on a blank id or an invalid session, otherwise
 * it fetches in the model's scope.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantSettlementDetail
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家工作台 - 结算单详情 ScreenModel。
 */
class GroupBuyMerchantSettlementDetailScreenModel(
    private val settlementId: String,
) : ScreenModel {

    private val _detail = MutableStateFlow<GroupBuyMerchantSettlementDetail?>(null)
    val detail: StateFlow<GroupBuyMerchantSettlementDetail?> = _detail.asStateFlow()

    /**
     * Starts true because init calls load at once, so observers see loading before any result.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * An empty string means no error; load clears it before each fetch.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    init { load() }

    fun load() {
        if (settlementId.isBlank()) {
            _error.value = "结算单参数缺失"; _loading.value = false; return
        }
        if (!GroupBuyMerchantSession.isValid()) { _expired.value = true; _loading.value = false; return }
        _loading.value = true; _error.value = ""
        screenModelScope.launch {
            try {
                _detail.value = GroupBuyMerchantApi.getSettlement(settlementId)
            } catch (e: Throwable) {
                // Returning here still runs the finally block, so loading is cleared while error
                // stays empty and only expired is set.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载结算单详情失败: ${e.message}")
            } finally { _loading.value = false }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Either the session-expired exception or an ApiException with code 401 counts as expiry;
        // any other failure returns false.
        val expired = e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }

    companion object { private const val TAG = "GBMerchantSettlementDetail" }
}
