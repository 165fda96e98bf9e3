/*
 * Loads one group-buy deal by dealId and exposes the detail, loading and error state, favorite
 * flag, recommendations, two preview reviews and other deals from a nearby store as read-only
 * StateFlows for the screen. The init block starts the detail load and the recommendation load
 * side by side. Preview reviews and store deals are fetched only after a valid detail arrives,
 * each in its own coroutine, so their failures are only logged and never touch errorMessage.
 * toggleFavorite writes the opposite of the current favorite state to the server and updates local
 * state only when the server reports success.
 */
package com.telravo.app.features.groupbuy

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyDealDetailData
import com.telravo.app.api.model.GroupBuyReview
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class GroupBuyDealDetailScreenModel(
    private val dealId: String,
) : ScreenModel {
    /**
     * Stays null until a deal with a non-blank id or title arrives; a later failed reload leaves
     * the previous value in place.
     */
    private val _detail = MutableStateFlow<GroupBuyDealDetailData?>(null)
    val detail: StateFlow<GroupBuyDealDetailData?> = _detail.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * An empty string means no error; each load clears it before fetching.
     */
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    private val _favorited = MutableStateFlow(false)
    val favorited: StateFlow<Boolean> = _favorited.asStateFlow()

    private val _favoriteWorking = MutableStateFlow(false)
    val favoriteWorking: StateFlow<Boolean> = _favoriteWorking.asStateFlow()

    private val _recommends = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val recommends: StateFlow<List<GroupBuyDealCard>> = _recommends.asStateFlow()

    private val _previewReviews = MutableStateFlow<List<GroupBuyReview>>(emptyList())
    val previewReviews: StateFlow<List<GroupBuyReview>> = _previewReviews.asStateFlow()

    private val _storeDeals = MutableStateFlow<List<GroupBuyDealCard>>(emptyList())
    val storeDeals: StateFlow<List<GroupBuyDealCard>> = _storeDeals.asStateFlow()

    /** 所属商家的套餐总数（不含当前套餐） */
    private val _storeDealTotal = MutableStateFlow(0)
    val storeDealTotal: StateFlow<Int> = _storeDealTotal.asStateFlow()

    /**
     * Set before the request starts, so recommendations are fetched at most once per model, even
     * when that fetch fails.
     */
    private var recommendsLoaded = false

    init {
        load()
        loadRecommends()
    }

    fun load() {
        // Skips the call while the flag from an earlier load is still set, so repeated taps do not
        // stack requests.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            try {
                // The location may be null; lat and lng are then passed as null.
                val loc = GroupBuyLocationStore.ensureLoaded()
                val data = GroupBuyApi.getDealDetail(
                    dealId = dealId,
                    lat = loc?.latitude,
                    lng = loc?.longitude,
                )
                // A deal whose id and title are both blank is treated as missing, and the previous
                // detail is kept.
                if (data.deal.id.isBlank() && data.deal.title.isBlank()) {
                    _errorMessage.value = "套餐不存在或已下架"
                } else {
                    _detail.value = data
                    _favorited.value = data.deal.favorited
                    loadPreviewReviews()
                    loadStoreDeals(data)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling screenModelScope stops the coroutine instead of
                // showing an error message.
                throw e
            } catch (e: Exception) {
                // A server message of "x" is shown as is. A blank server message becomes the
                // generic load-failed text. A null server message, or any other exception, shows
                // the network-error text.
                _errorMessage.value = (e as? ApiException)?.serverMessage
                    ?.ifBlank { "套餐加载失败" }
                    ?: "网络异常，请稍后重试"
                if (AppConfig.App.debug) println("🟡 [$TAG] 详情加载失败: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }

    /** 推荐套餐（独立于详情 load，失败仅记录不致命） */
    fun loadRecommends() {
        if (recommendsLoaded) return
        recommendsLoaded = true
        screenModelScope.launch {
            try {
                val list = GroupBuyApi.getRecommendDeals(
                    dealId = dealId,
                    page = 1,
                    pageSize = 6,
                )
                _recommends.value = list.list
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 推荐加载失败: ${e.message}")
            }
        }
    }

    private fun loadPreviewReviews() {
        screenModelScope.launch {
            try {
                // Fetches only the first two reviews, as a short preview.
                val list = GroupBuyApi.getDealReviews(dealId = dealId, page = 1, pageSize = 2)
                _previewReviews.value = list.list
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 评价预览加载失败: ${e.message}")
            }
        }
    }

    /** 本店套餐加载 — 取商家列表中距离最近的店铺（无距离的视为最远） */
    private fun loadStoreDeals(data: GroupBuyDealDetailData) {
        // A distance of 0 or less counts as farthest. For example, distances [0, 350, 120] pick
        // the 120 m store, and an empty store list ends the method.
        val store = data.stores
            .minByOrNull { it.distanceM.takeIf { d -> d > 0 } ?: Int.MAX_VALUE }
            ?: data.stores.firstOrNull()
            ?: return
        if (store.id.isBlank()) return
        screenModelScope.launch {
            try {
                val list = GroupBuyApi.getStoreDeals(
                    storeId = store.id,
                    page = 1,
                    pageSize = 6,
                )
                val filtered = list.list.filterNot { it.dealId == dealId }
                _storeDeals.value = filtered
                // Corrects the server total by the number of entries dropped. For example, a total
                // of 8 with the current deal on the page gives 8 - 1 = 7, clamped at 0.
                _storeDealTotal.value = (list.total - (list.list.size - filtered.size))
                    .coerceAtLeast(0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 本店套餐加载失败: ${e.message}")
            }
        }
    }

    /** 切换收藏；调用前自动反向判定（当前 favorited → 取消，反之收藏） */
    fun toggleFavorite() {
        if (_favoriteWorking.value) return
        // The target is read before launching, so the request always flips the state the user saw.
        val target = !_favorited.value
        screenModelScope.launch {
            _favoriteWorking.value = true
            try {
                val ok = GroupBuyApi.setDealFavorite(
                    dealId = dealId,
                    favorite = target,
                )
                // When the server returns false, the favorite state is left unchanged and no event
                // or toast is sent.
                if (ok) {
                    _favorited.value = target
                    AppEventBus.post(AppEvent.FavoriteChanged)
                    AppToast.show(if (target) "已收藏" else "已取消收藏")
                }
            } finally {
                // Cleared in finally, so the button unlocks even when the request throws.
                _favoriteWorking.value = false
            }
        }
    }

    companion object {
        private const val TAG = "GroupBuyDealDetail"
    }
}
