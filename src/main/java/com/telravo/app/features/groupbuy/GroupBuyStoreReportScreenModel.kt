/*
 * Sends a single report about one store and exposes submitting and submitted flags as state flows.
 * Once a submission succeeds, submitted stays true and further submit calls do nothing for this
 * model's lifetime.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.core.util.AppLogger

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家举报 ScreenModel。
 */
class GroupBuyStoreReportScreenModel(
    private val storeId: String
) : ScreenModel {

    private val _submitting = MutableStateFlow(false)
    val submitting = _submitting.asStateFlow()

    private val _submitted = MutableStateFlow(false)
    val submitted = _submitted.asStateFlow()

    fun submit(
        reasons: List<String>,
        reasonText: String,
        images: List<String>,
        contact: String
    ) {
        // Ignores calls while a request is pending, after a success, or when no reasons are given.
        if (_submitting.value || _submitted.value || reasons.isEmpty()) return
        screenModelScope.launch {
            _submitting.value = true
            try {
                val success = GroupBuyApi.reportStore(
                    storeId,
                    reasons,
                    reasonText,
                    images,
                    contact
                )
                // A false result or an exception leaves submitted false, so the user can retry.
                // Failures are only logged, and no error state is exposed.
                if (success) _submitted.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.w("GroupBuyStoreReport", "提交举报失败: ${e.message}")
            } finally {
                _submitting.value = false
            }
        }
    }
}
