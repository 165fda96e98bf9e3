/*
 * Keeps a paged list of role assets from AiRoleApi and exposes it to the UI as read-only flows.
 * open resets to page 1 and replaces the list. loadMore fetches the next page and appends only
 * assets with unseen ids. remove deletes one asset on the server, then drops it locally. A
 * generation counter, bumped by open, makes a page that arrives after a reset get discarded.
 */
package com.telravo.app.features.airole.edit

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleAsset
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 角色素材的选择器 Model。
 *
 * 先 [open] 拉首页,再调 [loadMore] 翻下一页。
 */
class RoleAssetPickerModel : ScreenModel {
    private val _assets = MutableStateFlow<List<AiRoleAsset>>(emptyList())
    val assets: StateFlow<List<AiRoleAsset>> = _assets.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    /** 首页加载中 */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    /** 加载下一页中 */
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    /** 是否还有下一页 */
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    /** 当前页码(从 1 开始) */
    private var page = 1

    /** Bumped by [open]; a page fetched under an older value is discarded. */
    private var generation = 0

    /** 拉取首页 */
    fun open() {
        // Only a running first-page load blocks this; a loadMore still in flight is cancelled in
        // effect by the generation bump.
        if (_isLoading.value) return
        generation++
        page = 1
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val (list, more, count) = AiRoleApi.getAssets(1)
                _assets.value = list
                _hasMore.value = more
                _total.value = count
            } finally {
                // Runs even if getAssets throws, so the flag cannot stay stuck and block later
                // loads.
                _isLoading.value = false
            }
        }
    }

    /** 翻下一页 */
    fun loadMore() {
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value) return
        _isLoadingMore.value = true
        // Captured before the fetch so the result can be dropped if open runs in the meantime.
        val gen = generation
        screenModelScope.launch {
            try {
                val nextPage = page + 1
                val (list, more, count) = AiRoleApi.getAssets(nextPage)
                if (gen != generation) return@launch
                // page advances only after a successful, current fetch, so a failed call retries
                // the same page next time.
                page = nextPage
                // 按 assetId 去重追加,避免重叠页重复显示
                val seen = _assets.value.mapTo(LinkedHashSet()) { it.assetId }
                // seen.add returns false for known ids; for example, with existing {a, b} and a
                // page of [b, c], only c is appended.
                val fresh = list.filter { seen.add(it.assetId) }
                _assets.value = _assets.value + fresh
                _hasMore.value = more
                _total.value = count
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /**
     * 删除素材,失败时直接 toast 提示返回的 message。
     */
    fun remove(assetId: String) {
        if (assetId.isBlank()) return
        screenModelScope.launch {
            val result = AiRoleApi.deleteAsset(assetId)
            if (!result.ok) {
                AppToast.show(result.message)
                return@launch
            }
            _assets.value = _assets.value.filter { it.assetId != assetId }
            // Adjusts the count locally instead of refetching, and the count never goes below
            // zero.
            _total.value = (_total.value - 1).coerceAtLeast(0L)
        }
    }
}
