/*
 * Holds the state of a paged voucher list, filtered by a tab key and a voucher type, plus voucher
 * transfer and gift-claim actions, all exposed as read-only StateFlows. Changing the tab or type
 * clears the list and reloads page one, while loadMore appends later pages and drops duplicate
 * ids. Every load captures requestSeq at launch and writes state only if the counter is unchanged,
 * so responses for older filters are discarded. A successful transfer reloads page one, and a
 * successful claim resets both filters to their defaults before reloading.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.api.model.GroupBuyVoucherTransferResult
import com.telravo.app.core.network.ApiException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyVoucherListScreenModel(
    initialTab: String = "10",
) : ScreenModel {
    private val _tab = MutableStateFlow(initialTab)
    val tab = _tab.asStateFlow()

    private val _voucherType = MutableStateFlow("deal")
    val voucherType = _voucherType.asStateFlow()

    /**
     * Empty means no transfer is running; a non-blank id marks the voucher in flight and blocks
     * further requestTransfer calls.
     */
    private val _transferringId = MutableStateFlow("")
    val transferringId = _transferringId.asStateFlow()

    /**
     * Set only after a transfer returns a non-blank code, and kept until consumeTransferResult
     * clears it.
     */
    private val _transferResult = MutableStateFlow<GroupBuyVoucherTransferResult?>(null)
    val transferResult = _transferResult.asStateFlow()

    private val _claiming = MutableStateFlow(false)
    val claiming = _claiming.asStateFlow()

    private val _claimSucceeded = MutableStateFlow(false)
    val claimSucceeded = _claimSucceeded.asStateFlow()

    /**
     * Written only by showTransferPreview and dismissTransferPreview; no network call touches it.
     */
    private val _transferPreview = MutableStateFlow<GroupBuyVoucherTransferResult?>(null)
    val transferPreview = _transferPreview.asStateFlow()

    private val _notice = MutableStateFlow("")
    val notice = _notice.asStateFlow()

    private val _vouchers = MutableStateFlow<List<GroupBuyVoucher>>(emptyList())
    val vouchers = _vouchers.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore = _hasMore.asStateFlow()

    /**
     * Becomes true when the current first-page load ends, whether it succeeded or failed;
     * resetAndReload sets it back to false.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded = _loaded.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage = _errorMessage.asStateFlow()

    /**
     * Last page merged into the list; loadMore requests page + 1.
     */
    private var page = 0
    /**
     * Generation counter, bumped by each first-page load and by resetAndReload, and checked by
     * running coroutines before they write state.
     */
    private var requestSeq = 0

    init {
        page = 1
        loadFirstPage()
    }

    fun selectTab(key: String) {
        if (_tab.value == key) return
        _tab.value = key
        resetAndReload()
    }

    fun selectVoucherType(type: String) {
        if (_voucherType.value == type) return
        _voucherType.value = type
        resetAndReload()
    }

    private fun resetAndReload() {
        // This bump makes every request launched under the old filters stale. _isLoading is
        // cleared because loadFirstPage returns early while it is true, and a stale coroutine's
        // finally block will not reset it.
        requestSeq += 1
        _isLoading.value = false
        _isLoadingMore.value = false
        _vouchers.value = emptyList()
        _hasMore.value = false
        _loaded.value = false
        _errorMessage.value = ""
        page = 1
        loadFirstPage()
    }

    fun loadFirstPage() {
        if (_isLoading.value) return
        // Example: if requestSeq is 3, this load owns seq 4; a tab switch meanwhile raises the
        // counter to 6, so this result is ignored.
        val seq = ++requestSeq
        _isLoadingMore.value = false
        val status = _tab.value
        val type = _voucherType.value
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val result = GroupBuyApi.getVouchers(status, type, 1, PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = 1
                _vouchers.value = result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = e.serverMessage.ifBlank { "券包加载失败" }
            } catch (e: Exception) {
                if (seq != requestSeq) return@launch
                _errorMessage.value = "网络异常，请稍后重试"
            } finally {
                // Only the current request clears the loading flag and marks the list loaded; a
                // stale request leaves both to the newer one.
                if (seq == requestSeq) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        // Not incremented, so this call shares the current first page's generation, and a filter
        // change while paging invalidates it.
        val seq = requestSeq
        val status = _tab.value
        val type = _voucherType.value
        val nextPage = page + 1
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val result = GroupBuyApi.getVouchers(status, type, nextPage, PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = nextPage
                // The LinkedHashMap keeps first-seen order, and a later copy of an id replaces the
                // earlier value in place: [a, b] plus page [b', c] gives [a, b', c].
                val uniqueIds = linkedMapOf<String, GroupBuyVoucher>()
                for (voucher in _vouchers.value + result.list) uniqueIds[voucher.id] = voucher
                _vouchers.value = uniqueIds.values.toList()
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 加载更多失败时静默处理，保留已加载列表
            } finally {
                // Only the current request clears the flag, the same guard loadFirstPage uses.
                if (seq == requestSeq) _isLoadingMore.value = false
            }
        }
    }

    /** 重新加载第一页。 */
    fun refreshSilently() {
        loadFirstPage()
    }

    fun requestTransfer(voucherId: String) {
        // A blank id, or any transfer already in flight, is ignored.
        if (voucherId.isBlank() || _transferringId.value.isNotBlank()) return
        _transferringId.value = voucherId
        screenModelScope.launch {
            try {
                val result = GroupBuyApi.transferVoucher(voucherId)
                // A non-blank code counts as success; a blank one produces a failure notice and no
                // refresh.
                if (result.code.isNotBlank()) {
                    _transferResult.value = result
                    // 转赠后刷新列表
                    loadFirstPage()
                } else {
                    _notice.value = "转赠失败，请稍后重试"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                _notice.value = e.serverMessage.ifBlank { "转赠失败" }
            } catch (e: Exception) {
                _notice.value = "网络异常，转赠失败"
            } finally {
                // Cleared on every outcome so the next requestTransfer is no longer blocked.
                _transferringId.value = ""
            }
        }
    }

    fun showTransferPreview(result: GroupBuyVoucherTransferResult) {
        _transferPreview.value = result
    }

    fun dismissTransferPreview() {
        _transferPreview.value = null
    }

    fun consumeTransferResult() {
        _transferResult.value = null
    }

    fun claimGift(code: String) {
        val cleanCode = code.trim()
        // The trim runs before the check, so whitespace-only input is rejected and the server
        // receives the code without surrounding spaces.
        if (cleanCode.isBlank() || _claiming.value) return
        _claiming.value = true
        // Cleared on each attempt so an earlier success is not read again.
        _claimSucceeded.value = false
        screenModelScope.launch {
            try {
                val result = GroupBuyApi.claimGiftVoucher(cleanCode)
                if (result.voucher != null) {
                    _notice.value = "领取成功，券已放入券包"
                    _claimSucceeded.value = true
                    // 切回默认标签和券类型，让新领到的券立即可见
                    _tab.value = "10"
                    _voucherType.value = "deal"
                    resetAndReload()
                } else {
                    _notice.value = "领取失败，请确认口令是否正确"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                _notice.value = e.serverMessage.ifBlank { "领取失败" }
            } catch (e: Exception) {
                _notice.value = "网络异常，领取失败"
            } finally {
                // Cleared on every outcome so that another claim can start.
                _claiming.value = false
            }
        }
    }

    fun consumeNotice() {
        _notice.value = ""
    }

    fun consumeClaimSucceeded() {
        _claimSucceeded.value = false
    }

    private companion object {
        // 每页条数
        const val PAGE_SIZE = 15
    }
}
