/*
 * Loads one merchant's detail, its store list and up to five of its orders for the provider, and
 * exposes them with loading, error and expired flags. load runs from init and can be called again
 * to reload. It makes the three requests one after another inside a single try block. A session
 * failure sets expired instead of showing an error text, so the screen can react to a lost
 * provider session separately from ordinary failures.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderMerchantDetail
import com.telravo.app.api.model.GroupBuyProviderOrder
import com.telravo.app.api.model.GroupBuyProviderStore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * merchantId is fixed for the model's lifetime, and every request in load uses it.
 */
class GroupBuyProviderMerchantDetailScreenModel(
    private val merchantId: String
) : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyProviderMerchantDetail"
    }

    /**
     * Starts true so the first frame shows loading, and load's finally block always sets it back
     * to false.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _detail = MutableStateFlow<GroupBuyProviderMerchantDetail?>(null)
    val detail: StateFlow<GroupBuyProviderMerchantDetail?> = _detail.asStateFlow()

    private val _stores = MutableStateFlow<List<GroupBuyProviderStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyProviderStore>> = _stores.asStateFlow()

    private val _orders = MutableStateFlow<List<GroupBuyProviderOrder>>(emptyList())
    val orders: StateFlow<List<GroupBuyProviderOrder>> = _orders.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Set only by handleExpired. Nothing in this class sets it back to false, so a later
     * successful reload leaves it true.
     */
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    init { load() }

    /**
     * Clears error but not detail, stores or orders, so a reload keeps showing the previous data
     * until the new results arrive.
     */
    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // The calls run in sequence. If a later call fails, the values already assigned
                // stay: for example, a new detail can sit beside the old stores and orders.
                _detail.value = GroupBuyProviderApi.getMerchant(merchantId)
                _stores.value = GroupBuyProviderApi.listMerchantStores(merchantId).list
                // 商家订单（取前 5 条）
                val ordPage = GroupBuyProviderApi.listMerchantOrders(merchantId, pageSize = 5)
                // pageSize is 5, so this holds at most the orders of one five-item page, not the
                // merchant's full order list.
                _orders.value = ordPage.list
            } catch (e: Throwable) {
                // An expired session is handled in place of an error, so error stays empty and
                // expired becomes true.
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载商家详情失败: ${e.message}")
                }
            } finally {
                _loading.value = false
            }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // Uses the same expiry test as the entry screen model: the dedicated exception, or an
        // ApiException with code 401.
        if (e is GroupBuyProviderSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            return true
        }
        return false
    }
}
