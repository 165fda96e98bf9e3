/*
 * Holds the whole create-or-edit goods form as StateFlows the screen observes. On construction it
 * loads categories and, when goodsId is positive, the saved goods; otherwise it seeds an empty
 * form. User actions come in through setters that replace flow values with new strings or lists.
 * Image and video uploads run as coroutines in screenModelScope and carry a generation token, so
 * media that was cleared or replaced is not written back. save snapshots the form into a draft,
 * turns it into a payload and sends it, and refuses while uploads are still counted as running.
 */
package com.telravo.app.features.merchant.goods

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.model.MerchantCategory
import com.telravo.app.api.model.MerchantGoodsSaved
import com.telravo.app.api.model.MerchantSku
import com.telravo.app.api.model.ShopDetailBlock
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.merchant.merchantCall
import com.telravo.app.features.merchant.merchantCentsToYuanInput
import com.telravo.app.features.merchant.merchantParseYuanToCents
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.ShopVideoUpload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家「新建/编辑商品」页的状态与逻辑。
 */
class MerchantGoodsEditScreenModel(
    internal val goodsId: Long = 0,
) : ScreenModel {

    /**
     * TAG only prefixes the debug log line printed when loading categories fails.
     */
    private companion object {
        const val TAG = "MerchantGoodsEdit"
    }

    // 上传代数：清空图片 / 替换或移除视频时递增，让进行中的上传回调失效
    private var imagesUploadToken = 0
    /**
     * Bumped by removeVideo, by setMediaMode when leaving video mode and by addPickedVideo;
     * addPickedVideo hands the bumped value to uploadPickedVideo, so an upload started earlier
     * carries an older number.
     */
    internal var videoUploadToken = 0

    // 加载/上传状态
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Becomes true only once the form has been filled, either by initNewGoods or by a successful
     * loadGoods; a failed load leaves it false and sets loadError instead.
     */
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    private val _loadError = MutableStateFlow("")
    val loadError: StateFlow<String> = _loadError.asStateFlow()
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()
    /**
     * Non-null only after a save request returns a result; the screen can react to it.
     */
    private val _saved = MutableStateFlow<MerchantGoodsSaved?>(null)
    val saved: StateFlow<MerchantGoodsSaved?> = _saved.asStateFlow()
    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()
    /**
     * StateFlow skips a value equal to the current one, so the same message set twice in a row
     * only shows again after consumeToast resets it to the empty string.
     */
    internal val _toast = MutableStateFlow("")
    val toast: StateFlow<String> = _toast.asStateFlow()

    // 分类
    private val _categories = MutableStateFlow<List<MerchantCategory>>(emptyList())
    val categories: StateFlow<List<MerchantCategory>> = _categories.asStateFlow()
    private val _categorySheetOpen = MutableStateFlow(false)
    val categorySheetOpen: StateFlow<Boolean> = _categorySheetOpen.asStateFlow()
    /**
     * 0 means no category is chosen; loadCategories only fills the name when this is positive.
     */
    private val _categoryId = MutableStateFlow(0L)
    val categoryId: StateFlow<Long> = _categoryId.asStateFlow()
    private val _categoryName = MutableStateFlow("")
    val categoryName: StateFlow<String> = _categoryName.asStateFlow()

    // 基础信息
    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()
    private val _subtitle = MutableStateFlow("")
    val subtitle: StateFlow<String> = _subtitle.asStateFlow()
    private val _images = MutableStateFlow<List<ShopUploadImage>>(emptyList())
    val images: StateFlow<List<ShopUploadImage>> = _images.asStateFlow()
    internal val _video = MutableStateFlow<ShopVideoUpload?>(null)
    val video: StateFlow<ShopVideoUpload?> = _video.asStateFlow()
    /**
     * Only "images" or "video" are stored; setMediaMode maps any other input to "images".
     */
    private val _mediaMode = MutableStateFlow("images")
    val mediaMode: StateFlow<String> = _mediaMode.asStateFlow()
    private val _goodsType = MutableStateFlow("physical")
    val goodsType: StateFlow<String> = _goodsType.asStateFlow()
    private val _deliverMode = MutableStateFlow("auto")
    val deliverMode: StateFlow<String> = _deliverMode.asStateFlow()
    private val _blocks = MutableStateFlow<List<MerchantBlockDraft>>(emptyList())
    val blocks: StateFlow<List<MerchantBlockDraft>> = _blocks.asStateFlow()

    // 规格
    private val _specMode = MutableStateFlow("single")
    val specMode: StateFlow<String> = _specMode.asStateFlow()
    private val _groups = MutableStateFlow<List<MerchantSpecGroup>>(emptyList())
    val groups: StateFlow<List<MerchantSpecGroup>> = _groups.asStateFlow()
    private val _skus = MutableStateFlow<List<MerchantSkuDraft>>(emptyList())
    val skus: StateFlow<List<MerchantSkuDraft>> = _skus.asStateFlow()
    private val _matrixNotice = MutableStateFlow("")
    val matrixNotice: StateFlow<String> = _matrixNotice.asStateFlow()
    private val _matrixNoticeIsError = MutableStateFlow(false)
    val matrixNoticeIsError: StateFlow<Boolean> = _matrixNoticeIsError.asStateFlow()
    /**
     * True after the groups change and until regenerateMatrix succeeds, so the SKU rows may not
     * match the groups in between.
     */
    private val _matrixStale = MutableStateFlow(false)
    val matrixStale: StateFlow<Boolean> = _matrixStale.asStateFlow()
    /**
     * True only when loaded multi-spec keys could not be decoded into groups; in that mode SKUs
     * are edited row by row and the matrix cannot be rebuilt.
     */
    private val _flatMode = MutableStateFlow(false)
    val flatMode: StateFlow<Boolean> = _flatMode.asStateFlow()

    // 运营设置
    private val _freightText = MutableStateFlow("")
    val freightText: StateFlow<String> = _freightText.asStateFlow()
    private val _freeShippingText = MutableStateFlow("")
    val freeShippingText: StateFlow<String> = _freeShippingText.asStateFlow()
    private val _limitPerUserText = MutableStateFlow("")
    val limitPerUserText: StateFlow<String> = _limitPerUserText.asStateFlow()
    private val _sortText = MutableStateFlow("")
    val sortText: StateFlow<String> = _sortText.asStateFlow()

    // 选图弹窗
    private val _pickerVisible = MutableStateFlow(false)
    val pickerVisible: StateFlow<Boolean> = _pickerVisible.asStateFlow()
    private val _pickerFor = MutableStateFlow("")
    val pickerFor: StateFlow<String> = _pickerFor.asStateFlow()
    /**
     * -1 means the picker is not targeting a detail block; only openBlockImagePicker sets a real
     * index.
     */
    private val _pickerBlockIndex = MutableStateFlow(-1)
    val pickerBlockIndex: StateFlow<Int> = _pickerBlockIndex.asStateFlow()

    /**
     * Each started upload adds one here: a whole batch of goods images adds its size, and each
     * video or block image adds one. save will not run while this is above zero.
     */
    internal val _uploadingCount = MutableStateFlow(0)
    val uploadingCount: StateFlow<Int> = _uploadingCount.asStateFlow()

    // 批量填价
    private val _batchPriceText = MutableStateFlow("")
    val batchPriceText: StateFlow<String> = _batchPriceText.asStateFlow()

    /**
     * Both loads launch coroutines that can finish in either order, so the category name is
     * resolved on both paths: in loadCategories when goods arrived first, and in loadGoods when
     * categories arrived first.
     */
    init {
        loadCategories()
        if (goodsId > 0) loadGoods() else initNewGoods()
    }

    /** 新建分支：单规格、占位 1 个 SKU、1 段空正文 */
    private fun initNewGoods() {
        _specMode.value = "single"
        _skus.value = listOf(MerchantSkuDraft(specName = "默认规格"))
        _blocks.value = listOf(MerchantBlockDraft(type = "p"))
        _ready.value = true
    }

    /** 拉商品分类 */
    private fun loadCategories() {
        screenModelScope.launch {
            // A null result ends the coroutine early, leaving the category list empty; failures
            // here are only logged in debug builds, not shown to the user.
            val list = merchantCall(
                what = "加载商品分类",
                onError = {
                    if (AppConfig.App.debug) println("🟡 [$TAG] " + "分类加载失败：$it")
                },
                onExpired = { _sessionExpired.value = true },
                block = { loadCategoryList() },
            ) ?: return@launch
            _categories.value = list
            // Only fills the name when a category id is already set (from loaded goods) but the
            // name is still blank, for example when the goods detail arrived before the category
            // list.
            if (_categoryName.value.isBlank() && _categoryId.value > 0) {
                _categoryName.value = list.firstOrNull { it.getIdOrZero() == _categoryId.value }?.name.orEmpty()
            }
        }
    }

    /** 拉商品详情填表单 */
    private fun loadGoods() {
        // Set before launching so the screen sees loading at once; the finally block clears it
        // even when merchantCall returns null and the coroutine returns early.
        _loading.value = true
        screenModelScope.launch {
            try {
                // On null the form stays unfilled and ready stays false; the error text has
                // already been stored in loadError by onError.
                val goods = merchantCall(
                    what = "加载商品详情",
                    onError = { _loadError.value = it },
                    onExpired = { _sessionExpired.value = true },
                    block = { loadGoodsDetail() },
                ) ?: return@launch
                _categoryId.value = goods.categoryId
                _categoryName.value = _categories.value.firstOrNull { it.getIdOrZero() == goods.categoryId }?.name.orEmpty()
                _title.value = goods.title
                _subtitle.value = goods.subtitle
                // Blank URLs are dropped, and each kept URL becomes an already finished upload
                // entry, so it counts as uploaded at save time.
                _images.value = goods.images.filter { it.isNotBlank() }.map { ShopUploadImage.Done(it) }
                _video.value = goods.videoUrl?.takeIf { it.isNotBlank() }?.let { ShopVideoUpload(ShopUploadImage.Done(it)) }
                // Any non-blank video URL puts the form in video mode; otherwise it opens in image
                // mode.
                _mediaMode.value = if (goods.videoUrl.isNullOrBlank()) "images" else "video"
                _goodsType.value = goods.goodsType
                // A missing or blank deliver mode falls back to "auto".
                _deliverMode.value = goods.virtualDeliverMode?.takeIf { it.isNotBlank() } ?: "auto"
                _freightText.value = merchantCentsToYuanInput(goods.freightCents)
                _freeShippingText.value = merchantCentsToYuanInput(goods.freeShippingThresholdCents)
                // A zero limit and a zero sort value show as empty fields rather than "0".
                _limitPerUserText.value = if (goods.limitPerUser > 0) goods.limitPerUser.toString() else ""
                _sortText.value = if (goods.sort != 0) goods.sort.toString() else ""
                _blocks.value = blocksFromServer(goods.detailBlocks)
                // specMode must be set before applyLoadedSkus, because that method branches on the
                // current spec mode.
                _specMode.value = goods.specMode
                applyLoadedSkus(goods.skus)
                _loadError.value = ""
                _ready.value = true
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Always returns at least one block, so the editor never starts with an empty detail section.
     */
    private fun blocksFromServer(blocks: List<ShopDetailBlock>): List<MerchantBlockDraft> {
        if (blocks.isEmpty()) return listOf(MerchantBlockDraft(type = "p"))
        return blocks.map { MerchantBlockDraft.from(it.type, it.text, it.url) }
    }

    /** 多规格能解码就走编辑器，解不了分段就降级为逐行编辑 */
    private fun applyLoadedSkus(loaded: List<MerchantSku>) {
        // A blank spec name becomes "默认规格" when the key is also blank; otherwise a name is built
        // from the spec key.
        val drafts = loaded.map {
            MerchantSkuDraft(
                id = it.id,
                specKey = it.specKey,
                specName = it.specName.ifBlank { if (it.specKey.isBlank()) "默认规格" else merchantSpecNameFromKey(it.specKey) },
                specImage = it.specImage,
                priceText = merchantCentsToYuanInput(it.priceCents),
                originalPriceText = merchantCentsToYuanInput(it.originalPriceCents),
                stockText = it.stock.toString(),
                status = it.status,
                cardUnused = it.cardUnused,
                cardUsed = it.cardUsed,
                cardInvalid = it.cardInvalid,
            )
        }
        // Single-spec goods skip decoding: the loaded rows are kept as they are, or one default
        // SKU is used if the server sent none, and any flat-mode state is cleared.
        if (_specMode.value != "multi") {
            _skus.value = drafts.ifEmpty { listOf(MerchantSkuDraft(specName = "默认规格")) }
            _flatMode.value = false
            _matrixNotice.value = ""
            return
        }
        // The decoder either yields groups for all keys or null groups together with the keys it
        // failed on; the count of failed keys goes into the notice below.
        val decoded = merchantDecodeSpecKeys(drafts.map { it.specKey })
        if (decoded.groups == null) {
            // 解不了分段 → 降级为逐行编辑
            _flatMode.value = true
            _groups.value = emptyList()
            _skus.value = drafts
            _matrixNoticeIsError.value = false
            _matrixNotice.value =
                "这个商品的规格标识（${decoded.failedKeys.size} 个）无法识别分组结构，已改为逐行编辑。" +
                    "价格、库存、启用状态照常可改，规格标识会原样保留，不会影响已售出的订单和卡密。"
            return
        }
        // Decoding worked, so the matrix editor is used with the decoded groups; the loaded SKU
        // drafts keep their original order.
        _flatMode.value = false
        _groups.value = decoded.groups
        _skus.value = drafts
        _matrixNoticeIsError.value = false
        _matrixNotice.value = ""
    }

    // ---------- 基础字段 ----------

    fun setTitle(value: String) { _title.value = value }
    fun setSubtitle(value: String) { _subtitle.value = value }
    /**
     * Only "physical" and "virtual" are accepted, and nothing happens if the type is unchanged.
     * Switching to virtual resets deliver mode to auto and clears both freight fields; switching
     * back to physical does not restore them.
     */
    fun setGoodsType(type: String) {
        if ((type == "physical" || type == "virtual") && _goodsType.value != type) {
            _goodsType.value = type
            if (type == "virtual") { _deliverMode.value = "auto"; _freightText.value = ""; _freeShippingText.value = "" }
        }
    }
    /**
     * Any mode other than auto or manual is ignored.
     */
    fun setDeliverMode(mode: String) { if (mode == "auto" || mode == "manual") _deliverMode.value = mode }
    fun setFreightText(value: String) { _freightText.value = value }
    fun setFreeShippingText(value: String) { _freeShippingText.value = value }
    fun setLimitPerUserText(value: String) { _limitPerUserText.value = value }
    fun setSortText(value: String) { _sortText.value = value }

    // ---------- 分类 ----------

    fun openCategorySheet() { _categorySheetOpen.value = true }
    fun closeCategorySheet() { _categorySheetOpen.value = false }
    /**
     * Sets the id and name together; it does not close the category sheet.
     */
    fun selectCategory(category: MerchantCategory) {
        _categoryId.value = category.getIdOrZero()
        _categoryName.value = category.name
    }

    /** 可选分类；当前已选的分类即使不可选也保留 */
    fun selectableCategories(): List<MerchantCategory> =
        _categories.value.filter { it.isSelectable() || it.getIdOrZero() == _categoryId.value }

    // ---------- 图片/视频 ----------

    fun openImagePicker() { _pickerFor.value = "images"; _pickerBlockIndex.value = -1; _pickerVisible.value = true }
    fun openVideoPicker() { _pickerFor.value = "video"; _pickerBlockIndex.value = -1; _pickerVisible.value = true }
    /**
     * resyncMediaMode then falls back to image mode if images remain.
     */
    fun removeVideo() {
        videoUploadToken++ // 让进行中的视频上传回调失效，别把刚删掉的视频写回来
        _video.value = null
        resyncMediaMode()
    }
    /**
     * The block index is stored so addPickedImages knows which detail block receives the picked
     * photo.
     */
    fun openBlockImagePicker(blockIndex: Int) { _pickerFor.value = "block"; _pickerBlockIndex.value = blockIndex; _pickerVisible.value = true }
    fun dismissPicker() { _pickerVisible.value = false }

    /** 选图回调。商品图一次可多选（最多 9 张），图文段只取首张 */
    fun addPickedImages(photos: List<PhotoItem>) {
        // The target is read before the picker is hidden; an empty pick still closes the picker.
        val mode = _pickerFor.value
        _pickerVisible.value = false
        if (photos.isEmpty()) return
        when (mode) {
            "images" -> {
                // remain is the image limit minus the current count, pending uploads included.
                // With 2 slots left and 5 photos picked, only the first 2 photos are uploaded.
                val remain = MERCHANT_MAX_GOODS_IMAGES - _images.value.size
                if (remain <= 0) { _toast.value = "商品图片最多 9 张"; return }
                uploadImages(photos.take(remain))
            }
            "block" -> {
                val idx = _pickerBlockIndex.value
                // An index that went out of range while the picker was open is ignored; only the
                // first picked photo is used.
                if (idx in _blocks.value.indices) uploadBlockImage(idx, photos.first())
            }
        }
    }

    fun addPickedVideo(photo: PhotoItem) {
        _pickerVisible.value = false
        // 递增代数，旧视频的上传随之作废
        val v = ++videoUploadToken
        // The pending entry shows the local photo at once; the upload coroutine later compares its
        // token v against videoUploadToken before writing a result.
        _video.value = ShopVideoUpload(ShopUploadImage.Pending(photo.id), photo.durationMs)
        _uploadingCount.value++
        screenModelScope.launch { uploadPickedVideo(photo, v) }
    }

    /**
     * Placeholders are appended first and the upload count raised by the batch size, so save is
     * blocked until every upload in the batch ends.
     */
    private fun uploadImages(photos: List<PhotoItem>) {
        _uploadingCount.value += photos.size
        _images.value = _images.value + photos.map { ShopUploadImage.Pending(it.id) }
        // The placeholders were just appended, so this upload's slots are start until start + n -
        // 1. With 3 images and 2 picked, start is 3 and the uploads fill the placeholders there.
        val start = _images.value.size - photos.size
        // The current generation is captured here; if clearImages bumps it while uploads are
        // running, replaceImageAt drops their results.
        val token = imagesUploadToken
        photos.forEachIndexed { i, photo ->
            screenModelScope.launch { uploadGoodsImage(photo, start, i, token) }
        }
    }

    /** 按下标换一项；[token] 是发起这次上传时的代数 —— 期间图片被清空过就跳过写回 */
    internal fun replaceImageAt(index: Int, state: ShopUploadImage, token: Int) {
        // A stale token means the images were cleared after this upload began, so the result is
        // thrown away; an index that is now out of range is also skipped.
        if (token != imagesUploadToken) return
        _images.value = _images.value.toMutableList().apply {
            if (index in indices) this[index] = state
        }
    }

    /**
     * Counts one upload, then hands off to the uploadBlockImage(photo, index) overload inside a
     * coroutine.
     */
    private fun uploadBlockImage(index: Int, photo: PhotoItem) {
        _uploadingCount.value += 1
        screenModelScope.launch { uploadBlockImage(photo, index) }
    }

    /**
     * Removing an image shifts later indices down but does not change the upload token.
     */
    fun removeImage(index: Int) {
        val list = _images.value
        if (index !in list.indices) return
        _images.value = list.toMutableList().apply { removeAt(index) }
        resyncMediaMode()
    }

    /** 视频模式下没有视频但还有图片时，切回图片模式。 */
    private fun resyncMediaMode() {
        // Only switches when video mode has no video and there are images to show; with neither,
        // the mode is left as it is.
        if (_mediaMode.value == "video" && _video.value == null && _images.value.isNotEmpty()) {
            _mediaMode.value = "images"
        }
    }

    /**
     * The two media modes exclude each other: choosing video clears all images, and choosing
     * images drops the video and invalidates any video upload still running.
     */
    fun setMediaMode(mode: String) {
        val m = if (mode == "video") "video" else "images"
        if (m == "video") clearImages()
        else {
            videoUploadToken++ // 同 removeVideo：丢弃进行中的上传，免得写回 _video
            _video.value = null
        }
        _mediaMode.value = m
    }

    /** 清空图片，同时递增代数，丢弃进行中上传的写回 */
    private fun clearImages() {
        // Bumping first makes every image upload still running write-back-invalid, even for
        // indices that get reused later.
        imagesUploadToken++
        _images.value = emptyList()
    }

    // ---------- 图文详情 ----------

    fun addBlock(type: String) {
        // The block count is capped; past the limit only a toast is shown.
        if (_blocks.value.size >= MERCHANT_MAX_DETAIL_BLOCKS) { _toast.value = "图文详情最多 200 段"; return }
        // Unknown block types fall back to a plain paragraph block.
        val t = if (type in MerchantBlockDraft.KNOWN_TYPES) type else "p"
        _blocks.value = _blocks.value + MerchantBlockDraft(type = t)
    }

    fun removeBlock(index: Int) {
        val list = _blocks.value
        if (index !in list.indices) return
        val next = list.toMutableList().apply { removeAt(index) }
        // Removing the last block leaves one empty paragraph, so the list is never empty.
        _blocks.value = next.ifEmpty { listOf(MerchantBlockDraft(type = "p")) }
    }

    /**
     * Swaps a block with its neighbour delta steps away. Moving index 0 by -1 gives target -1,
     * which is out of range, so nothing happens.
     */
    fun moveBlock(index: Int, delta: Int) {
        val list = _blocks.value
        val to = index + delta
        if (index !in list.indices || to !in list.indices) return
        val next = list.toMutableList()
        val t = next[index]; next[index] = next[to]; next[to] = t
        _blocks.value = next
    }

    /** 按下标改一段；越界忽略 */
    internal fun updateBlock(index: Int, transform: (MerchantBlockDraft) -> MerchantBlockDraft) {
        val list = _blocks.value
        if (index !in list.indices) return
        // The list is copied before the change so the StateFlow receives a new list and emits.
        _blocks.value = list.toMutableList().also { it[index] = transform(it[index]) }
    }

    /**
     * Both setters go through updateBlock, so an index out of range is silently ignored.
     */
    fun setBlockText(index: Int, text: String) = updateBlock(index) { it.copy(text = text) }
    fun setBlockUrl(index: Int, url: String) = updateBlock(index) { it.copy(url = url) }

    // ---------- 规格 ----------

    fun setSpecMode(mode: String) {
        // Values other than single and multi are ignored, and so is a repeat of the current mode;
        // each real switch clears the matrix notice and the stale flag.
        if (mode != "single" && mode != "multi") return
        if (_specMode.value == mode) return
        _specMode.value = mode
        _matrixNotice.value = ""
        _matrixNoticeIsError.value = false
        _matrixStale.value = false
        if (mode == "single") {
            // 保留首个 SKU 的价/库/身份，丢组定义与其余 SKU。单规格 specKey 必须是空串
            _flatMode.value = false
            _groups.value = emptyList()
            // With no SKUs at all, a fresh default draft stands in for the first one.
            val first = _skus.value.firstOrNull() ?: MerchantSkuDraft()
            _skus.value = listOf(first.copy(specKey = "", specName = first.specName.ifBlank { "默认规格" }))
            return
        }
        // Entering multi mode with no groups, and outside flat mode, seeds one empty group for the
        // editor.
        if (_groups.value.isEmpty() && !_flatMode.value) _groups.value = listOf(MerchantSpecGroup("", emptyList()))
        // The matrix is marked stale whenever groups exist, because the current SKUs were not
        // generated from them; flat mode with no groups stays not stale.
        _matrixStale.value = _groups.value.isNotEmpty()
    }

    /** 改分组后把 [matrixStale] 置真，等待重新生成规格。 */
    fun updateGroups(updated: List<MerchantSpecGroup>) {
        // The notice is cleared because it described the previous groups.
        _groups.value = updated
        _matrixStale.value = true
        _matrixNotice.value = ""
        _matrixNoticeIsError.value = false
    }

    fun regenerateMatrix() {
        // Flat mode exists because the keys could not be decoded, so rebuilding from groups is
        // refused.
        if (_flatMode.value) { _toast.value = "当前是逐行编辑模式，无法重新生成规格"; return }
        // A rejected combination shows its message as an error notice and leaves the SKUs and the
        // stale flag unchanged.
        when (val result = merchantBuildCombos(_groups.value)) {
            is MerchantComboResult.Rejected -> { _matrixNotice.value = result.message; _matrixNoticeIsError.value = true }
            is MerchantComboResult.Ok -> {
                // 按 key 保住已有 SKU 的价/库/启用
                val existing = _skus.value.associateBy { it.specKey }
                // Each combo is matched to an existing SKU by its encoded key, so price, stock and
                // status survive a rebuild. SKUs whose key is not in the new combos are dropped.
                // If two old SKUs share a key, associateBy keeps the later one.
                _skus.value = result.combos.map { combo ->
                    val key = merchantEncodeSpecKey(combo)
                    // The name joins each pair's second value, so seconds "红" and "L" give "红 /
                    // L".
                    val name = combo.joinToString(" / ") { it.second }
                    existing[key]?.copy(specKey = key, specName = name) ?: MerchantSkuDraft(specKey = key, specName = name)
                }
                _matrixStale.value = false
                _matrixNoticeIsError.value = false
                _matrixNotice.value = "已生成 ${_skus.value.size} 个规格"
            }
        }
    }

    // ---------- SKU ----------

    fun setSkuPrice(index: Int, value: String) = updateSku(index) { it.copy(priceText = value) }
    fun setSkuOriginalPrice(index: Int, value: String) = updateSku(index) { it.copy(originalPriceText = value) }
    fun setSkuStock(index: Int, value: String) = updateSku(index) { it.copy(stockText = value) }
    /**
     * Status 1 becomes 0, and any other status becomes 1.
     */
    fun toggleSkuStatus(index: Int) = updateSku(index) { it.copy(status = if (it.status == 1) 0 else 1) }

    /**
     * Same copy-then-replace pattern as updateBlock; an index out of range is ignored.
     */
    private fun updateSku(index: Int, transform: (MerchantSkuDraft) -> MerchantSkuDraft) {
        val list = _skus.value
        if (index !in list.indices) return
        _skus.value = list.toMutableList().also { it[index] = transform(it[index]) }
    }

    /**
     * Rows can only be added in flat mode, and only below the spec limit. New rows have an empty
     * specKey.
     */
    fun addFlatSku() {
        if (!_flatMode.value) return
        if (_skus.value.size >= MERCHANT_MAX_SPEC_COMBOS) { _toast.value = "规格最多 60 个"; return }
        // specKey 留空
        _skus.value = _skus.value + MerchantSkuDraft(specKey = "", specName = "")
    }

    fun removeFlatSku(index: Int) {
        if (!_flatMode.value) return
        val list = _skus.value
        if (index !in list.indices) return
        val draft = list[index]
        // A row that still has cards is never deleted; the toast suggests disabling it instead.
        if (draft.hasCards) { _toast.value = "「${draft.displayName}」下还有卡密，不能删除；可以把它改成「停用」"; return }
        _skus.value = list.toMutableList().also { it.removeAt(index) }
    }

    fun setBatchPriceText(value: String) { _batchPriceText.value = value }

    /** 把批量价格填到全部规格的售价 */
    fun applyBatchPrice() {
        // The price is validated first, so an invalid value changes no SKU. The trimmed text then
        // goes into every SKU's price, and the input is cleared.
        if (merchantParseYuanToCents(_batchPriceText.value) == null) { _toast.value = "批量价格格式不对（最多两位小数）"; return }
        _skus.value = _skus.value.map { it.copy(priceText = _batchPriceText.value.trim()) }
        _batchPriceText.value = ""
        _toast.value = "已把售价填到全部 ${_skus.value.size} 个规格"
    }

    // ---------- 保存 ----------

    fun save() {
        // A save already in flight makes further taps do nothing.
        if (_saving.value) return
        if (_uploadingCount.value > 0) { _toast.value = "还有图片/视频在上传中，请稍等一下"; return }
        // The snapshot is taken before launching, so edits made while the request runs do not
        // change what is sent. An invalid draft shows the validation message and starts no
        // request.
        val draft = currentDraft()
        val payload = when (val built = draft.toPayload()) {
            is MerchantPayloadResult.Invalid -> { _toast.value = built.message; return }
            is MerchantPayloadResult.Ok -> built.payload
        }
        _saving.value = true
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = "保存商品",
                    onError = { _toast.value = it },
                    onExpired = { _sessionExpired.value = true },
                    block = { saveGoodsDraft(draft, payload) },
                )
                // A null result means onError or onExpired already handled the failure, so saved
                // stays unchanged.
                if (result != null) _saved.value = result
            } finally {
                _saving.value = false
            }
        }
    }

    /** 当前表单的快照。 */
    private fun currentDraft() = MerchantGoodsDraft(
        id = goodsId,
        categoryId = _categoryId.value,
        title = _title.value,
        subtitle = _subtitle.value,
        images = _images.value.mapNotNull(ShopUploadImage::urlOrNull),
        videoUrl = _video.value?.urlOrNull.orEmpty(),
        mediaMode = _mediaMode.value,
        goodsType = _goodsType.value,
        virtualDeliverMode = _deliverMode.value,
        detailBlocks = _blocks.value,
        specMode = _specMode.value,
        freightText = _freightText.value,
        freeShippingText = _freeShippingText.value,
        limitPerUserText = _limitPerUserText.value,
        sortText = _sortText.value,
        skus = _skus.value,
    )

    /**
     * Resetting to the empty string lets the same message be shown again later.
     */
    fun consumeToast() { _toast.value = "" }

}
