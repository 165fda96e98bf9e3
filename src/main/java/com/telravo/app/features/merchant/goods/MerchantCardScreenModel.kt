/*
 * Holds the state for a merchant card-code screen: a paged, filterable list of card codes, a sheet
 * of import batches, and a dialog that imports new codes into one SKU. Each public action updates
 * a MutableStateFlow and, when needed, launches a MerchantApi request in screenModelScope through
 * merchantCall, which reports failures and session expiry through callbacks and returns null in
 * both cases. A positive goodsId limits every request to that product and loads its title and
 * SKUs; otherwise the list spans all goods, titles come from one page of goods, and import is
 * refused. Filter setters, card or batch invalidation, and a finished import all end in
 * loadFirstPage. That call bumps a sequence number, so only the newest first-page load, and any
 * next pages begun after it, can write the list.
 */
package com.telravo.app.features.merchant.goods

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantCard
import com.telravo.app.api.model.MerchantCardBatch
import com.telravo.app.api.model.MerchantCardImportResult
import com.telravo.app.api.model.MerchantSku
import com.telravo.app.api.model.hasMore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.merchant.merchantCall
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 单个商品的卡密管理。
 *
 * - `goodsId > 0`：从具体商品进入，按 [goodsId] 过滤；只有一个 SKU 时自动选为导入规格；
 * - `goodsId <= 0`：全局入口，只展示跨商品卡密，不允许导入。
 *
 * 业务边界：
 * 1. 只读 + 作废，不提供删除。
 * 2. 导入请求未完成时不允许再次提交。
 * 3. 导入必须明确 `sku_id`。
 * 4. 批次作废后刷新批次与当前卡密列表。
 */
class MerchantCardScreenModel(
    private val goodsId: Long = 0,
) : ScreenModel {

    /**
     * One-shot message for the UI; an empty string means nothing to show, and consumeToast resets
     * it to empty after display.
     */
    private val _toast = MutableStateFlow("")
    val toast: StateFlow<String> = _toast.asStateFlow()

    private val _goodsTitle = MutableStateFlow("")
    val goodsTitle: StateFlow<String> = _goodsTitle.asStateFlow()

    /**
     * Filled only when entering from a specific product; skuLabel looks names up here, so in the
     * global entry it falls back to the id form.
     */
    private val _skus = MutableStateFlow<List<MerchantSku>>(emptyList())
    val skus: StateFlow<List<MerchantSku>> = _skus.asStateFlow()

    /**
     * 商品 id → 标题映射。仅全局入口（[goodsId] <= 0）加载，用于按 `goods_id` 反查标题；
     * 从具体商品进入时标题读 [_goodsTitle]。
     */
    private val _goodsTitles = MutableStateFlow<Map<Long, String>>(emptyMap())
    val goodsTitles: StateFlow<Map<Long, String>> = _goodsTitles.asStateFlow()

    /** 商品标题与 SKU 列表是否已加载完成。 */
    private val _goodsReady = MutableStateFlow(false)
    val goodsReady: StateFlow<Boolean> = _goodsReady.asStateFlow()

    /**
     * Passed verbatim as the status argument of listCards; the empty initial value is sent as-is.
     */
    private val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status.asStateFlow()

    /** 0 表示全部规格；商品范围内的 sku 过滤。 */
    private val _skuFilter = MutableStateFlow(0L)
    val skuFilter: StateFlow<Long> = _skuFilter.asStateFlow()

    private val _batchNo = MutableStateFlow("")
    val batchNo: StateFlow<String> = _batchNo.asStateFlow()

    private val _cards = MutableStateFlow<List<MerchantCard>>(emptyList())
    val cards: StateFlow<List<MerchantCard>> = _cards.asStateFlow()
    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()
    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()
    /**
     * Becomes true when the newest first-page load finishes, even if it failed, so the UI can tell
     * "not loaded yet" from "loaded but empty".
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()
    /** 任一请求会话过期时置 true。 */
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /** 当前正在作废的卡 id；非 0 期间不接受新的作废。 */
    private val _busyCardId = MutableStateFlow(0L)
    val busyCardId: StateFlow<Long> = _busyCardId.asStateFlow()

    // ── 批次 ──
    private val _batchSheetOpen = MutableStateFlow(false)
    val batchSheetOpen: StateFlow<Boolean> = _batchSheetOpen.asStateFlow()
    private val _batches = MutableStateFlow<List<MerchantCardBatch>>(emptyList())
    val batches: StateFlow<List<MerchantCardBatch>> = _batches.asStateFlow()
    private val _batchesLoading = MutableStateFlow(false)
    val batchesLoading: StateFlow<Boolean> = _batchesLoading.asStateFlow()
    /** 等待二次确认的待作废批次。 */
    private val _pendingBatchInvalidate = MutableStateFlow<MerchantCardBatch?>(null)
    val pendingBatchInvalidate: StateFlow<MerchantCardBatch?> = _pendingBatchInvalidate.asStateFlow()

    // ── 导入 ──
    private val _importOpen = MutableStateFlow(false)
    val importOpen: StateFlow<Boolean> = _importOpen.asStateFlow()
    private val _importText = MutableStateFlow("")
    val importText: StateFlow<String> = _importText.asStateFlow()
    private val _importRemark = MutableStateFlow("")
    val importRemark: StateFlow<String> = _importRemark.asStateFlow()
    /**
     * 0 means no SKU chosen; submitImport refuses to run until this is positive.
     */
    private val _importSkuId = MutableStateFlow(0L)
    val importSkuId: StateFlow<Long> = _importSkuId.asStateFlow()
    private val _importing = MutableStateFlow(false)
    val importing: StateFlow<Boolean> = _importing.asStateFlow()
    private val _importError = MutableStateFlow("")
    val importError: StateFlow<String> = _importError.asStateFlow()
    private val _importResult = MutableStateFlow<MerchantCardImportResult?>(null)
    val importResult: StateFlow<MerchantCardImportResult?> = _importResult.asStateFlow()

    /**
     * Last page number merged into cards; reset to 1 only when a current first page is accepted.
     */
    private var currentPage = 1

    /** 首页加载序号；只有最新一次首页加载及其后的翻页结果会被采用。 */
    private var firstPageSeq = 0

    /**
     * Both loads launch at once, so the card list does not wait for the goods title, SKUs or title
     * map.
     */
    init {
        loadGoodsContext()
        loadFirstPage()
    }

    private fun loadGoodsContext() {
        screenModelScope.launch {
            if (goodsId <= 0) {
                // 全局入口：拉一页商品，建立 id → 标题映射。
                val goodsPage = merchantCall(
                    "加载商品标题",
                    onError = { msg ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 商品标题映射加载失败：$msg")
                    },
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.listGoods(page = 1, pageSize = GOODS_MAP_PAGE_SIZE) } ?: return@launch
                // Only the first GOODS_MAP_PAGE_SIZE goods are mapped; ids outside that page get
                // the fallback label in goodsLabel, and if an id repeats, the last title wins.
                _goodsTitles.value = goodsPage.list.associate { it.id to it.title }
                return@launch
            }
            val goods = merchantCall(
                "加载商品信息",
                onError = { msg ->
                    if (AppConfig.App.debug) println("🟡 [$TAG] 商品信息加载失败：$msg")
                },
                onExpired = { _sessionExpired.value = true },
            ) { MerchantApi.getGoods(goodsId) }
            // On failure or expiry the title and SKUs stay empty and goodsReady stays false.
            if (goods == null) return@launch
            _goodsTitle.value = goods.title
            _skus.value = goods.skus
            // With skus [id 7] the import SKU becomes 7; with two or more SKUs it stays 0 and the
            // user must pick one.
            if (goods.skus.size == 1) _importSkuId.value = goods.skus.first().id
            _goodsReady.value = true
        }
    }

    /** 按状态过滤卡密。 */
    fun setStatus(key: String) {
        // Re-selecting the current status does nothing, which avoids a redundant reload.
        if (_status.value == key) return
        _status.value = key
        loadFirstPage()
    }

    /** SKU 过滤（0 表示全部）。 */
    fun setSkuFilter(skuId: Long) {
        if (_skuFilter.value == skuId) return
        _skuFilter.value = skuId
        loadFirstPage()
    }

    /** 按批次号过滤；空串清除过滤。 */
    fun setBatchNo(value: String) {
        // Trimming makes " B1 " and "B1" the same filter, so the second call returns early.
        val v = value.trim()
        if (_batchNo.value == v) return
        _batchNo.value = v
        loadFirstPage()
    }

    fun refresh() = loadFirstPage()

    /** 加载首页并重置分页。 */
    fun loadFirstPage() {
        // The flag is set before the coroutine starts. A later call supersedes an earlier one,
        // whose result is then discarded.
        val seq = ++firstPageSeq
        _isLoading.value = true
        screenModelScope.launch {
            try {
                val page = merchantCall(
                    "加载卡密列表",
                    onError = { msg ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 卡密列表降级为空：$msg")
                    },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    // Filter values are read when the coroutine runs; goodsId <= 0 and a skuFilter
                    // of 0 become null, which sends no filter for that field.
                    MerchantApi.listCards(
                        goodsId = goodsId.takeIf { it > 0 },
                        skuId = _skuFilter.value.takeIf { it > 0 },
                        status = _status.value,
                        batchNo = _batchNo.value,
                        page = 1,
                        pageSize = PAGE_SIZE,
                    )
                }
                // A failed load returns null, so the previous list, total and hasMore remain on
                // screen.
                if (page != null && seq == firstPageSeq) {
                    currentPage = 1
                    _cards.value = page.list
                    _total.value = page.total
                    _hasMore.value = page.hasMore(1, PAGE_SIZE)
                    if (AppConfig.App.debug) {
                        println(
                            "🟢 [$TAG] cards goods=$goodsId sku=${_skuFilter.value} status=${_status.value} " +
                                "batch=${_batchNo.value} → ${page.list.size}/${page.total}"
                        )
                    }
                }
            } finally {
                // Only the newest load may clear the spinner; otherwise an older, slower request
                // would hide it while the newest is still running.
                if (seq == firstPageSeq) {
                    _isLoading.value = false
                    _loaded.value = true
                }
            }
        }
    }

    /** 加载下一页并追加到当前列表。 */
    fun loadMore() {
        // Ignored while another next page or a first page is loading, or once the end has been
        // reached.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        // The sequence is captured before launching; if loadFirstPage runs meanwhile, this page
        // belongs to the old filters and is dropped at the check below.
        val seq = firstPageSeq
        screenModelScope.launch {
            _isLoadingMore.value = true
            // Example: with currentPage 2 this requests page 3, and currentPage advances to 3 only
            // if that page comes back non-empty.
            val next = currentPage + 1
            try {
                val page = merchantCall(
                    "加载卡密下一页",
                    onError = { msg ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 下一页失败：$msg")
                    },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    MerchantApi.listCards(
                        goodsId = goodsId.takeIf { it > 0 },
                        skuId = _skuFilter.value.takeIf { it > 0 },
                        status = _status.value,
                        batchNo = _batchNo.value,
                        page = next,
                        pageSize = PAGE_SIZE,
                    )
                }
                if (page != null && seq == firstPageSeq) {
                    // An empty page ends paging without moving currentPage or touching the list.
                    if (page.list.isEmpty()) {
                        _hasMore.value = false
                    } else {
                        _cards.value = _cards.value + page.list
                        _total.value = page.total
                        _hasMore.value = page.hasMore(next, PAGE_SIZE)
                        currentPage = next
                    }
                }
            } finally {
                // Cleared even when the result was dropped as stale, so loadMore can run again.
                _isLoadingMore.value = false
            }
        }
    }

    /** 作废单张卡密。 */
    fun invalidateCard(card: MerchantCard) {
        // Only one card can be invalidated at a time; taps on any card are ignored until the
        // request ends.
        if (_busyCardId.value != 0L) return
        _busyCardId.value = card.id
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    "作废卡密",
                    onError = ::toastError,
                    onExpired = { _sessionExpired.value = true },
                ) { MerchantApi.invalidateCard(card.id) } ?: return@launch
                // On success the server message is shown, the list reloads, and the batch list
                // reloads only when the sheet is open.
                _toast.value = result.message
                loadFirstPage()
                if (_batchSheetOpen.value) loadBatches()
            } finally {
                // Runs on success, failure and early return alike, so the busy id never stays
                // stuck.
                _busyCardId.value = 0L
            }
        }
    }

    // ── 批次 ──

    fun openBatchSheet() {
        _batchSheetOpen.value = true
        loadBatches()
    }

    fun closeBatchSheet() {
        _batchSheetOpen.value = false
    }

    fun loadBatches() {
        // A call made while loading is dropped, not queued, so a refresh asked for during a load
        // does not run again.
        if (_batchesLoading.value) return
        _batchesLoading.value = true
        screenModelScope.launch {
            try {
                // A failed or expired request yields an empty list through orEmpty, replacing any
                // batches shown before.
                _batches.value = merchantCall(
                    "加载卡密批次",
                    onError = { msg ->
                        if (AppConfig.App.debug) println("🟡 [$TAG] 批次加载失败：$msg")
                    },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    // Batches follow the product and SKU filter only; status and batch-number
                    // filters do not apply here.
                    MerchantApi.listCardBatches(
                        goodsId = goodsId.takeIf { it > 0 },
                        skuId = _skuFilter.value.takeIf { it > 0 },
                    )
                }.orEmpty()
            } finally {
                _batchesLoading.value = false
            }
        }
    }

    /** 只记录待作废批次，等待二次确认。 */
    fun askInvalidateBatch(batch: MerchantCardBatch) {
        _pendingBatchInvalidate.value = batch
    }

    fun dismissInvalidateBatch() {
        _pendingBatchInvalidate.value = null
    }

    fun confirmInvalidateBatch() {
        // Read-and-clear closes the confirmation, so a second confirm finds null and returns.
        val batch = _pendingBatchInvalidate.value ?: return
        _pendingBatchInvalidate.value = null
        screenModelScope.launch {
            // No busy flag guards this request; a failure is shown as a toast and nothing is
            // refreshed.
            val result = merchantCall(
                "作废批次",
                onError = ::toastError,
                onExpired = { _sessionExpired.value = true },
            ) { MerchantApi.invalidateCardBatch(batch.batchNo) } ?: return@launch
            _toast.value = result.message
            loadBatches()
            loadFirstPage()
        }
    }

    /** 按该批次号过滤卡密列表。 */
    fun filterByBatch(batch: MerchantCardBatch) {
        setBatchNo(batch.batchNo)
    }

    // ── 导入 ──

    fun openImport() {
        // The global entry has no goodsId to import into, so only a toast is shown.
        if (goodsId <= 0) {
            _toast.value = "请从具体商品进入后再导入卡密"
            return
        }
        // Clears the previous error and result but keeps any text, remark and SKU still in the
        // fields.
        _importError.value = ""
        _importResult.value = null
        _importOpen.value = true
    }

    fun dismissImport() {
        // 导入中不允许关闭。
        if (_importing.value) return
        _importOpen.value = false
    }

    fun setImportText(value: String) {
        _importText.value = value
        _importError.value = ""
    }

    fun setImportRemark(value: String) {
        _importRemark.value = value
    }

    fun setImportSku(skuId: Long) {
        _importSkuId.value = skuId
        _importError.value = ""
    }

    /** 是否满足导入条件：有内容、已选规格且未在导入中。 */
    fun canImport(): Boolean = _importText.value.isNotBlank() && _importSkuId.value > 0 && !_importing.value

    fun submitImport() {
        if (_importing.value) return
        // The SKU is captured before launching, so changing it mid-request does not alter this
        // import.
        val skuId = _importSkuId.value
        if (skuId <= 0) {
            _importError.value = "请选择要导入的规格"
            return
        }
        if (_importText.value.isBlank()) {
            _importError.value = "请粘贴卡密内容"
            return
        }
        _importing.value = true
        _importError.value = ""
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    "导入卡密",
                    onError = { msg -> _importError.value = msg },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    // The text is sent untrimmed as typed, while the remark is trimmed.
                    MerchantApi.importCards(
                        goodsId = goodsId,
                        skuId = skuId,
                        text = _importText.value,
                        remark = _importRemark.value.trim(),
                    )
                } ?: return@launch
                _importResult.value = result
                // The inputs are cleared only after a success; the dialog stays open to show
                // importResult.
                _importText.value = ""
                _importRemark.value = ""
                // 导入后刷新卡密列表。
                loadFirstPage()
            } finally {
                _importing.value = false
            }
        }
    }

    fun consumeToast() {
        _toast.value = ""
    }

    /**
     * Shared error handler for card and batch invalidation: it logs in debug builds and shows the
     * message as a toast.
     */
    private fun toastError(msg: String) {
        if (AppConfig.App.debug) println("🟡 [$TAG] 操作失败：$msg")
        _toast.value = msg
    }

    /** `goods_id` → 标题；映射缺失或为空时回退为 `#id`。 */
    fun goodsLabel(id: Long): String =
        _goodsTitles.value[id]?.takeIf { it.isNotBlank() } ?: "商品 #$id"

    /** `sku_id` → 规格名；id 无效时返回空串，找不到或为空时回退为 `#id`。 */
    fun skuLabel(id: Long): String {
        // Non-positive ids get no label. Example: id 9 missing from skus gives "规格 #9".
        if (id <= 0) return ""
        return _skus.value.firstOrNull { it.id == id }?.specName?.takeIf { it.isNotBlank() } ?: "规格 #$id"
    }

    private companion object {
        /**
         * Used both as the request size and in hasMore, so the two must stay equal for the
         * end-of-list check to hold.
         */
        const val PAGE_SIZE = 20

        /** 全局入口反查商品标题时拉取的商品数。 */
        const val GOODS_MAP_PAGE_SIZE = 100

        const val TAG = "MerchantCard"
    }
}
