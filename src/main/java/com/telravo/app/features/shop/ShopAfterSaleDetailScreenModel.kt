/*
 * Loads one after-sale order by id into state flows for a screen and lets the user submit return
 * shipping for it. Loading starts on construction and runs in the screen model's scope: each load
 * raises isLoading, then stores the order or an error text, then lowers isLoading. Submitting is a
 * suspend call guarded by submittingReturn, and a successful submit starts a fresh load.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopAfterSale
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 我的售后单详情 ScreenModel。
 */
class ShopAfterSaleDetailScreenModel(
    private val afterSaleId: Long
) : ScreenModel {
    private val _afterSale = MutableStateFlow<ShopAfterSale?>(null)
    val afterSale: StateFlow<ShopAfterSale?> = _afterSale.asStateFlow()

    /**
     * Starts true because init begins loading at once.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Empty means no error; a successful load resets it to empty.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private val _submittingReturn = MutableStateFlow(false)
    val submittingReturn: StateFlow<Boolean> = _submittingReturn.asStateFlow()

    init {
        refresh()
    }

    fun retry() {
        refresh()
    }

    fun refresh() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                _afterSale.value = ShopApi.getAfterSale(afterSaleId)
                _errorMessage.value = ""
            } catch (error: CancellationException) {
                // Rethrown because the broader Exception catch below would otherwise report
                // cancellation as a network error.
                throw error
            } catch (error: ApiException) {
                // A blank server message falls back to the generic load-failure text.
                _errorMessage.value = error.serverMessage.ifBlank { "售后单加载失败" }
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载失败: code=${error.code}, msg=${error.serverMessage}")
                }
            } catch (error: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载异常: ${error.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    suspend fun submitReturn(company: String, no: String): Boolean {
        // A call made while another is in flight returns false at once, without calling the API.
        if (_submittingReturn.value) return false
        _submittingReturn.value = true
        return try {
            val success = try {
                ShopApi.submitAfterSaleReturn(afterSaleId, company, no)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 提交退货物流失败: ${error.message}")
                }
                false
            }
            // refresh only launches the reload, so the result returns before the new data arrives.
            if (success) refresh()
            success
        } finally {
            _submittingReturn.value = false
        }
    }

    companion object {
        private const val TAG = "ShopAfterSaleDetail"
    }
}
