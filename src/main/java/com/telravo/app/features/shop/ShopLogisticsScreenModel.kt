/*
 * Loads the logistics progress of one sub-order and exposes it through three state flows for a
 * screen to observe. A load starts as soon as the model is built, and retry runs the same load
 * again. Each load either publishes the data and clears the error, or keeps earlier data and sets
 * an error message.
 */
package com.telravo.app.features.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopLogistics
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ShopLogisticsScreenModel(
    private val subOrderId: Long
) : ScreenModel {

    companion object {
        private const val TAG = "ShopLogistics"
    }

    private val _logistics = MutableStateFlow<ShopLogistics?>(null)
    val logistics: StateFlow<ShopLogistics?> = _logistics.asStateFlow()

    /**
     * Starts true because init begins a load at once.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * An empty string stands for no error.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val data = ShopApi.getLogistics(subOrderId)
                // A null result or an empty node list both count as failure.
                if (data != null && data.nodes.isNotEmpty()) {
                    _logistics.value = data
                    _errorMessage.value = ""
                } else {
                    _errorMessage.value = "物流进度加载失败"
                    AppLogger.w(TAG) { "无数据: subOrderId=$subOrderId" }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A blank server message falls back to the no-data text.
                _errorMessage.value = e.serverMessage.ifBlank { "物流进度加载失败" }
                AppLogger.w(TAG) { "加载失败: code=${e.code}, msg=${e.serverMessage}" }
            } catch (e: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
                AppLogger.w(TAG) { "加载异常: ${e.message}" }
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun retry() {
        refresh()
    }
}
