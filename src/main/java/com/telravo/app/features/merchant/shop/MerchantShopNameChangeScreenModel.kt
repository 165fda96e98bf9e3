/*
 * Holds the form state for a shop rename request and sends it. Setters truncate input and clear
 * the last error. canSubmit and submit use one rule, so a request goes out only when the trimmed
 * name is non-blank, differs from the current name and nothing is in flight. Results surface
 * through error, sessionExpired or submitted.
 */
package com.telravo.app.features.merchant.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 店铺改名申请 ScreenModel。
 */
class MerchantShopNameChangeScreenModel(private val currentName: String) : ScreenModel {

    private val _name = MutableStateFlow("")
    val name: StateFlow<String> = _name.asStateFlow()

    private val _reason = MutableStateFlow("")
    val reason: StateFlow<String> = _reason.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /** 非空 = 提交成功提示文案 */
    private val _submitted = MutableStateFlow("")
    val submitted: StateFlow<String> = _submitted.asStateFlow()

    /**
     * Both sides are trimmed, so "Shop " against a current "Shop" counts as unchanged and is
     * rejected.
     */
    private fun canSubmitNow(name: String, submitting: Boolean): Boolean =
        !submitting && name.isNotBlank() && name.trim() != currentName.trim()

    /**
     * Re-emits whenever name or submitting changes; reason never affects it.
     */
    val canSubmit: Flow<Boolean> =
        combine(_name, _submitting) { name, submitting -> canSubmitNow(name, submitting) }

    fun setName(value: String) {
        // Truncation happens before trimming, so a pasted 40-character name keeps its first 32
        // characters, spaces included.
        _name.value = value.take(NAME_MAX)
        _error.value = ""
    }

    fun setReason(value: String) {
        // Reason is only capped at 255 characters; a blank reason is still allowed and is sent
        // empty after trimming.
        _reason.value = value.take(255)
        _error.value = ""
    }

    fun submit() {
        // Re-checks the rule so a repeat tap while a request runs does nothing.
        if (!canSubmitNow(_name.value, _submitting.value)) return
        // Values are captured before launching, so edits made during the request don't change what
        // is sent.
        val newName = _name.value.trim()
        val reason = _reason.value.trim()
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = "提交店铺改名申请",
                    onError = { _error.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.submitShopNameChange(newName, reason) }
                // Only a non-null result sets the success text from its message.
                result?.let {
                    if (AppConfig.App.debug) println("🟢 [$TAG] 改名申请已提交：$currentName → $newName")
                    _submitted.value = it.message
                }
            } finally {
                // Runs even if the call throws or the scope is cancelled, so submitting cannot
                // stay true.
                _submitting.value = false
            }
        }
    }

    private companion object {
        const val TAG = "MerchantShopNameChange"
        const val NAME_MAX = 32
    }
}
