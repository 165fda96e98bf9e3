/*
 * Fetches one store's qualification record and exposes it, with loading and error flags, as
 * read-only state flows. Creating the model starts the first fetch. Later calls reuse the cached
 * value unless forced.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyStoreQualification
import com.telravo.app.core.util.AppLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家资质信息 ScreenModel。
 */
class GroupBuyStoreQualificationScreenModel(
    private val storeId: String
) : ScreenModel {

    private companion object {
        const val TAG = "GroupBuyQualification"
    }

    private val _qualification = MutableStateFlow<GroupBuyStoreQualification?>(null)
    val qualification = _qualification.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading = _loading.asStateFlow()

    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()

    init {
        load()
    }

    fun load(force: Boolean = false) {
        // Skips when a fetch is already running or data is cached; force=true bypasses only the
        // cache check.
        if (_loading.value || (!force && _qualification.value != null)) return
        screenModelScope.launch {
            _loading.value = true
            _error.value = ""
            try {
                val data = GroupBuyApi.getStoreQualification(storeId, false)
                _qualification.value = data
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = "资质信息加载失败，请稍后重试"
                AppLogger.w(TAG, "商家资质加载失败: ${e.message}")
            } finally {
                // Resetting in finally lets a later load run after both success and failure.
                _loading.value = false
            }
        }
    }
}
