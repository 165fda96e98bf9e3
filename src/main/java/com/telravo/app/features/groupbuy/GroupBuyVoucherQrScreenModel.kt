/*
 * Loads one voucher's details and its QR code by id, and exposes the results, loading flags and an
 * error message as read-only state flows for a screen to observe. Construction starts the first
 * load at once. A failed detail request only leaves the voucher null and does not stop the QR
 * request. A blank QR token is treated as a failure. refreshQrNow suspends in the caller's
 * coroutine and changes only the QR and error state.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.api.model.GroupBuyVoucherQr
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 消费券二维码页状态管理器。
 * 页面进入后拉取券详情和首枚二维码。
 */
class GroupBuyVoucherQrScreenModel(
    private val voucherId: String,
) : ScreenModel {

    private val _voucher = MutableStateFlow<GroupBuyVoucher?>(null)
    val voucher: StateFlow<GroupBuyVoucher?> = _voucher.asStateFlow()

    private val _qr = MutableStateFlow<GroupBuyVoucherQr?>(null)
    val qr: StateFlow<GroupBuyVoucherQr?> = _qr.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    /**
     * An empty string means there is no error to show.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    init {
        load()
    }

    /**
     * 加载券详情与首枚二维码。
     */
    fun load() {
        // A call made while a load is already running does nothing.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                // 券详情获取失败时置空，不影响二维码加载
                _voucher.value = try {
                    GroupBuyApi.getVoucherDetail(voucherId)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    null
                }
                val qrData = GroupBuyApi.getVoucherQr(voucherId)
                // When the token is blank, any QR already shown stays in place and only the error
                // is set.
                if (qrData.token.isBlank()) {
                    _errorMessage.value = "二维码获取失败，请稍后重试"
                } else {
                    _qr.value = qrData
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: ApiException) {
                // The server's message is used when it is present and not blank, otherwise a
                // generic failure text.
                _errorMessage.value = exception.serverMessage.orEmpty().ifBlank { "二维码获取失败" }
            } catch (_: Exception) {
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 立即重新拉取一次二维码；失败时保持静默。
     */
    suspend fun refreshQrNow() {
        if (_isRefreshing.value) return
        _isRefreshing.value = true
        try {
            val qrData = GroupBuyApi.getVoucherQr(voucherId)
            // Only a non-blank token replaces the QR and clears the error. Every failure leaves
            // the QR and error unchanged.
            if (qrData.token.isNotBlank()) {
                _qr.value = qrData
                _errorMessage.value = ""
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // 静默失败
        } finally {
            _isRefreshing.value = false
        }
    }
}
