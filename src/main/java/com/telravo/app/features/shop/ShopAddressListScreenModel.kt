/*
 * Loads the user's shop addresses from ShopApi and exposes them, with loading flags, as read-only
 * StateFlows for the screen to observe. Construction starts the first load. delete and setDefault
 * call the API and then reuse reload to refresh the list, but only when the call reports success.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopAddress
import com.telravo.app.core.config.AppConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ShopAddressListScreenModel — 地址管理列表 ScreenModel
 */
class ShopAddressListScreenModel : ScreenModel {

    /**
     * The list is replaced as a whole on each successful reload; if a fetch throws, the previous
     * list is kept.
     */
    private val _addresses = MutableStateFlow<List<ShopAddress>>(emptyList())
    val addresses: StateFlow<List<ShopAddress>> = _addresses.asStateFlow()

    /**
     * Starts true because init launches a load at once, so the screen shows loading before the
     * first result arrives.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** 加载是否已完成（包含失败情况） */
    private val _loaded = MutableStateFlow(false)
    /**
     * Set true once the first reload finishes and never reset, so it separates "nothing loaded
     * yet" from "loaded an empty list".
     */
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    init {
        reload()
    }

    fun reload() {
        screenModelScope.launch {
            _isLoading.value = true
            // There is no catch: a failed fetch still clears isLoading and sets loaded in finally,
            // but the exception is not handled here.
            try {
                val data = ShopApi.getAddresses()
                _addresses.value = data.list
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe2 [$TAG] " + "地址加载: ${data.list.size} 条")
                }
            } finally {
                _isLoading.value = false
                _loaded.value = true
            }
        }
    }

    fun delete(addressId: Long) {
        screenModelScope.launch {
            // Cancellation is rethrown so the coroutine still stops with screenModelScope; any
            // other exception counts as failure (false).
            val ok = try {
                ShopApi.deleteAddress(addressId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [$TAG] " + "删除地址失败: id=$addressId, ${e.message}")
                }
                false
            }
            // reload starts its own coroutine, so the refreshed list arrives later; a false result
            // or failure leaves the list unchanged.
            if (ok) reload()
        }
    }

    fun setDefault(addressId: Long) {
        screenModelScope.launch {
            val ok = try {
                ShopApi.setDefaultAddress(addressId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [$TAG] " + "设默认失败: id=$addressId, ${e.message}")
                }
                false
            }
            // Same pattern as delete: the list is refetched only when the API reports success.
            if (ok) reload()
        }
    }

    companion object {
        private const val TAG = "ShopAddress"
    }
}
