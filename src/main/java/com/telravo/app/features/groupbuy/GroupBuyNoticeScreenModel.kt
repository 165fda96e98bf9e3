/*
 * Keeps a paged list of group-buy notifications for one screen and exposes its list, loading,
 * paging, error and read state as read-only StateFlows that only this model writes. Construction
 * fetches the first page, loadFirstPage reloads from page 1, and loadMore appends the next page
 * while hasMore is true. A request sequence number shared by both loaders lets a newer first-page
 * load make the results of older in-flight requests be discarded. markRead and markAllRead set
 * readStatus locally before calling the server, and keep that change if the call fails.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyNotification
import com.telravo.app.core.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyNoticeScreenModel : ScreenModel {

    private companion object {
        const val PAGE_SIZE = 20
    }

    private val _items = MutableStateFlow<List<GroupBuyNotification>>(emptyList())
    val items: StateFlow<List<GroupBuyNotification>> = _items.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Becomes true once a first-page attempt has finished, whether it succeeded or failed, so the
     * screen can tell "not fetched yet" apart from "fetched but empty".
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * The last page whose items are in the list; it changes only after a successful response that
     * is not stale.
     */
    private var page = 1
    /**
     * Only loadFirstPage increments this. Each coroutine compares its captured value after the
     * network call. For example, loadMore captures 1, then a refresh raises it to 2; when
     * loadMore's page arrives, 1 != 2, so nothing is appended.
     */
    private var requestSeq = 0

    init {
        loadFirstPage()
    }

    fun loadFirstPage() {
        // A refresh that is already running blocks a second one.
        if (_isLoading.value) return
        val seq = ++requestSeq
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                val result = GroupBuyApi.getNotifications(page = 1, pageSize = PAGE_SIZE)
                if (seq != requestSeq) return@launch
                page = 1
                _items.value = result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that disposing the screen ends the coroutine instead
                // of showing an error.
                throw e
            } catch (e: ApiException) {
                if (seq == requestSeq) {
                    _errorMessage.value = e.serverMessage.ifBlank { "通知加载失败" }
                }
            } catch (_: Exception) {
                if (seq == requestSeq) {
                    _errorMessage.value = "网络异常，请稍后重试"
                }
            } finally {
                // Only the newest request clears the spinner and sets loaded, so an older request
                // that finishes late cannot hide a newer request's loading state.
                if (seq == requestSeq) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    fun loadMore() {
        // More pages are refused while a refresh runs, while another page is loading, or after the
        // server reports no more pages.
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        val seq = requestSeq
        val nextPage = page + 1
        // The flag is set before launch, so a second call in the same frame is already blocked.
        _isLoadingMore.value = true
        screenModelScope.launch {
            try {
                val result = GroupBuyApi.getNotifications(page = nextPage, pageSize = PAGE_SIZE)
                if (seq != requestSeq) return@launch
                // If page is 3, page 4 is requested, and page becomes 4 only once its items have
                // been appended.
                page = nextPage
                _items.value = _items.value + result.list
                _hasMore.value = result.hasMore
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // 静默失败，保留已加载数据
            } finally {
                // Only one loadMore runs at a time, so the flag is always released
                _isLoadingMore.value = false
            }
        }
    }

    fun markRead(item: GroupBuyNotification) {
        // Only unread items (status 0) are updated, so tapping an item that is already read makes
        // no server call.
        if (item.readStatus != 0) return
        // 乐观更新
        _items.value = _items.value.map {
            if (it.notificationId == item.notificationId) it.copy(readStatus = 1) else it
        }
        screenModelScope.launch {
            try {
                GroupBuyApi.markNotificationsRead(
                    ids = listOf(item.notificationId),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // 静默失败
            }
        }
    }

    fun markAllRead() {
        // Nothing is sent when the list is empty or no item is unread.
        if (_items.value.isEmpty() || _items.value.all { it.readStatus != 0 }) return
        // 乐观更新
        _items.value = _items.value.map { it.copy(readStatus = 1) }
        screenModelScope.launch {
            try {
                GroupBuyApi.markNotificationsRead(
                    all = true,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // 静默失败
            }
        }
    }
}
