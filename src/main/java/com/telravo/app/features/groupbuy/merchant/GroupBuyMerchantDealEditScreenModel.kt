/*
 * Backs the merchant screen for creating or editing a group-buy deal. On construction it either
 * flags an expired session or loads categories, stores and, when dealId is set, the existing deal
 * into a local form. The UI collects the StateFlows and calls the edit methods, each of which
 * replaces the immutable form with a modified copy through update. Picking media goes through
 * pickerTarget and videoPickerVisible, and uploads are handed to uploadPickedPhotos and
 * uploadPickedVideo; a counter lets stale video results be ignored. save validates the form
 * locally, builds a map payload, creates or updates the deal, optionally puts it on shelf, then
 * sets done.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 团购商品编辑页状态模型。
 *
 * 负责加载商品数据、本地表单管理、封面/媒体/套餐内容增删、SKU 增删、
 * 使用时间规则管理、草稿保存以及上架发布。所有金额字段在提交时由元转换为分。
 */
class GroupBuyMerchantDealEditScreenModel(
    private var dealId: String = "",
) : ScreenModel {

    companion object {
        private const val TAG = "GroupBuyMerchantDealEdit"
    }

    // ==================== 表单状态 ====================

    internal val _form = MutableStateFlow(GroupBuyMerchantDealForm())
    /**
     * _form, _uploading, _videoUploading, _error and videoUploadToken are internal rather than
     * private, so other code in the same module can write them; the UI should only read the
     * StateFlow views.
     */
    val form: StateFlow<GroupBuyMerchantDealForm> = _form.asStateFlow()

    private val _categories = MutableStateFlow<List<GroupBuyMerchantCategoryNode>>(emptyList())
    val categories: StateFlow<List<GroupBuyMerchantCategoryNode>> = _categories.asStateFlow()

    private val _stores = MutableStateFlow<List<GroupBuyMerchantStore>>(emptyList())
    val stores: StateFlow<List<GroupBuyMerchantStore>> = _stores.asStateFlow()

    private val _deal = MutableStateFlow<GroupBuyMerchantDeal?>(null)
    val deal: StateFlow<GroupBuyMerchantDeal?> = _deal.asStateFlow()

    /**
     * Starts true so the screen shows loading until init either finishes load or marks the session
     * expired.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * save sets exactly one of saving and submitting, depending on submitAfter, and clears both in
     * its finally block. While either is true, further save calls return at once.
     */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /**
     * Set true in onPhotosPicked; while it is true, pickCover, pickImages and pickVideo ignore
     * clicks and save refuses to run.
     */
    internal val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    /** 当前选图目标（"cover" 或 "images"），非 null 时显示选图弹窗。 */
    private val _pickerTarget = MutableStateFlow<String?>(null)
    val pickerTarget: StateFlow<String?> = _pickerTarget.asStateFlow()

    /** 视频选取器是否可见。 */
    private val _videoPickerVisible = MutableStateFlow(false)
    val videoPickerVisible: StateFlow<Boolean> = _videoPickerVisible.asStateFlow()

    /** 视频上传中标志。 */
    internal val _videoUploading = MutableStateFlow(false)
    val videoUploading: StateFlow<Boolean> = _videoUploading.asStateFlow()

    /** 视频上传序号，用于丢弃过期的上传结果。 */
    internal var videoUploadToken = 0L

    /**
     * An empty string means no error. editForm, onVideoPicked, onPhotosPicked and save clear it
     * before they start work.
     */
    internal val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Becomes true only after the create or update call, and the on-shelf call when requested,
     * have all succeeded.
     */
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /**
     * The session check runs before any network call. When it fails, load never runs, so loading
     * has to be cleared here.
     */
    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else {
            load()
        }
    }

    /**
     * 依次加载分类、门店与商品详情。
     * dealId 为空时跳过详情加载，表单保持默认值，用于新建模式。
     * 编辑模式下加载完成后由 toForm 将服务端模型逆映射为本地表单。
     */
    private fun load() {
        // The requests run one after another in a single coroutine, so a failure while fetching
        // categories also skips stores and deal details.
        screenModelScope.launch {
            try {
                val cats = GroupBuyMerchantApi.getCategories()
                _categories.value = cats
                // Only one page of up to 50 stores is requested, and only those stores are offered
                // for binding.
                _stores.value = GroupBuyMerchantApi.listStores(pageSize = 50).list
                if (dealId.isNotBlank()) {
                    val d = GroupBuyMerchantApi.getDeal(dealId)
                    if (d != null) {
                        _deal.value = d
                        // toForm receives the categories that were just loaded, not an empty list.
                        _form.value = d.toForm(_categories.value)
                    } else {
                        _error.value = "商品不存在或已删除"
                    }
                }
            } catch (_: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                // An ApiException with code 401 is handled like a session-expiry exception:
                // expired is set and no error text is shown.
                if (e.code == 401) _expired.value = true else _error.value = e.gbMerchantErrorText()
            } catch (e: Throwable) {
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载商品编辑数据失败: ${e.message}")
            } finally {
                // Runs on every path, including expiry and failure, so the loading state always
                // ends.
                _loading.value = false
            }
        }
    }

    // ==================== 表单更新 ====================

    /**
     * 通过函数式块更新表单。
     * CAS 乐观更新并清除错误提示。
     */
    fun editForm(block: (GroupBuyMerchantDealForm) -> GroupBuyMerchantDealForm) {
        // MutableStateFlow.update may call block more than once under contention, so block should
        // be a pure function of the form it receives.
        _form.update(block)
        _error.value = ""
    }

    /**
     * An index with no matching entry leaves the list unchanged, because mapIndexed copies every
     * other group as it is.
     */
    fun updateGroupName(index: Int, value: String) = _form.update { f ->
        f.copy(contents = f.contents.mapIndexed { i, g -> if (i == index) g.copy(groupName = value) else g })
    }

    fun updateItem(gi: Int, ii: Int, block: (GbDealItemForm) -> GbDealItemForm) = _form.update { f ->
        f.copy(contents = f.contents.mapIndexed { i, g ->
            if (i != gi) g else g.copy(items = g.items.mapIndexed { j, it -> if (j == ii) block(it) else it })
        })
    }

    fun addGroup() = _form.update { it.copy(contents = it.contents + GbDealContentForm()) }

    /**
     * At least one group is always kept; with a single group the call does nothing. An
     * out-of-range index filters nothing out.
     */
    fun removeGroup(index: Int) = _form.update {
        if (it.contents.size <= 1) it else it.copy(contents = it.contents.filterIndexed { i, _ -> i != index })
    }

    fun addItem(gi: Int) = _form.update { f ->
        f.copy(contents = f.contents.mapIndexed { i, g -> if (i == gi) g.copy(items = g.items + GbDealItemForm()) else g })
    }

    /**
     * Only group gi changes, and it keeps at least one item, so removing the last item of a group
     * has no effect.
     */
    fun removeItem(gi: Int, ii: Int) = _form.update { f ->
        f.copy(contents = f.contents.mapIndexed { i, g ->
            if (i != gi || g.items.size <= 1) g else g.copy(items = g.items.filterIndexed { j, _ -> j != ii })
        })
    }

    fun updateSku(index: Int, block: (GbDealSkuForm) -> GbDealSkuForm) = _form.update { f ->
        f.copy(skus = f.skus.mapIndexed { i, s -> if (i == index) block(s) else s })
    }

    fun addSku() = _form.update { it.copy(skus = it.skus + GbDealSkuForm()) }

    /**
     * Same rule as removeGroup: the last SKU cannot be removed.
     */
    fun removeSku(index: Int) = _form.update {
        if (it.skus.size <= 1) it else it.copy(skus = it.skus.filterIndexed { i, _ -> i != index })
    }

    fun updateTimeRule(index: Int, block: (GbDealTimeRuleForm) -> GbDealTimeRuleForm) = _form.update { f ->
        f.copy(timeRules = f.timeRules.mapIndexed { i, r -> if (i == index) block(r) else r })
    }

    fun addTimeRule() = _form.update { it.copy(timeRules = it.timeRules + GbDealTimeRuleForm()) }

    /**
     * The last time rule cannot be removed either. Rules whose start or end is blank are still
     * dropped later, when the payload is built.
     */
    fun removeTimeRule(index: Int) = _form.update {
        if (it.timeRules.size <= 1) it else it.copy(timeRules = it.timeRules.filterIndexed { i, _ -> i != index })
    }

    /** 切换星期位位掩码，bit 定义与后端 use_weekdays 一致。 */
    fun toggleWeekday(bit: Int) = _form.update {
        // Because infix and binds tighter than !=, the test reads (weekdays and bit) != 0. For
        // example, with weekdays 5 (binary 101), bit 4 gives 5 and inv(4) = 1, while bit 2 gives 5
        // or 2 = 7.
        it.copy(weekdays = if (it.weekdays and bit != 0) it.weekdays and bit.inv() else it.weekdays or bit)
    }

    /** 切换门店绑定状态。 */
    fun toggleStore(storeId: String) = _form.update {
        // Adds the id if it is absent and removes it if present, so calling twice restores the
        // original selection.
        it.copy(storeIds = if (storeId in it.storeIds) it.storeIds - storeId else it.storeIds + storeId)
    }

    // ==================== 封面上传 ====================

    fun pickCover() {
        // Only records the target; onPhotosPicked reads it later to decide whether the upload is
        // for the cover or the image list.
        if (!_uploading.value) _pickerTarget.value = "cover"
    }

    fun pickImages() {
        if (!_uploading.value) _pickerTarget.value = "images"
    }

    /** 取消选图。 */
    fun cancelPicker() {
        _pickerTarget.value = null
    }

    /**
     * 打开视频选取器，图片或视频上传中时忽略点击，防止并发。
     */
    fun pickVideo() {
        // Opening is refused while either image or video uploading is in progress.
        if (_uploading.value || _videoUploading.value) return
        _videoPickerVisible.value = true
    }

    fun cancelVideoPicker() {
        _videoPickerVisible.value = false
    }

    fun removeVideo() {
        // Incrementing the token means an upload that is still running no longer matches, so its
        // catch and finally blocks leave the error and flag alone. The flag is cleared right away
        // instead.
        videoUploadToken++
        _videoUploading.value = false
        _form.update { it.copy(videoUrl = "", videoDurationMs = 0L) }
    }

    /**
     * 视频选取完成回调。
     * videoUploadToken 递增后捕获局部 token，上传完成时 token 已更新则丢弃结果。
     */
    fun onVideoPicked(photo: PhotoItem) {
        _videoPickerVisible.value = false
        // For example, if an upload holding token 3 is running and the user picks another video,
        // the token becomes 4. When the first upload ends, 3 != 4, so it neither shows an error
        // nor clears the uploading flag owned by the second upload.
        videoUploadToken++
        val token = videoUploadToken
        _videoUploading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                uploadPickedVideo(photo, token)
            } catch (_: Throwable) {
                if (token == videoUploadToken) _error.value = "视频上传失败，请重试"
            } finally {
                if (token == videoUploadToken) _videoUploading.value = false
            }
        }
    }

    /** 上传选中的图片，完成后写入表单。 */
    fun onPhotosPicked(photos: List<PhotoItem>) {
        // Returns silently if cancelPicker already cleared the target. Clearing the target before
        // uploading closes the picker.
        val target = _pickerTarget.value ?: return
        _pickerTarget.value = null
        // Video items are dropped. If none of the items are images, nothing is uploaded and
        // _uploading stays false.
        val imagePhotos = photos.filter { it.mediaType == MediaType.IMAGE }
        if (imagePhotos.isEmpty()) return
        _uploading.value = true
        _error.value = ""
        // Nothing in this method resets _uploading once the coroutine has been launched.
        screenModelScope.launch { uploadPickedPhotos(imagePhotos, target) }
    }

    // ==================== 提交保存 ====================

    /**
     * 校验并构建请求体，dealId 为空时新建，否则更新。
     * 保存草稿后 toast 提示，submitAfter 为 true 时保存后继续上架。
     */
    fun save(submitAfter: Boolean) {
        // Guards against a double tap starting a second create or update while one is running.
        if (_saving.value || _submitting.value) return
        if (_uploading.value || _videoUploading.value) {
            _error.value = "图片或视频正在上传，请稍候再保存"
            return
        }
        // The form is captured before the coroutine starts, so edits made during the save are not
        // part of this payload.
        val current = _form.value
        val invalid = validate(current)
        if (invalid.isNotBlank()) {
            _error.value = invalid
            return
        }
        if (submitAfter) _submitting.value = true else _saving.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val payload = buildPayload(current)
                val resultId = if (dealId.isNotBlank()) {
                    GroupBuyMerchantApi.updateDeal(dealId, payload)
                    dealId
                } else {
                    val created = GroupBuyMerchantApi.createDeal(payload)
                    // dealId is replaced with the new id, so a later save, such as a retry after
                    // the on-shelf call fails, updates this deal instead of creating another one.
                    created.id.also { dealId = it }
                }
                if (submitAfter) {
                    // If this call fails, the deal has already been saved and dealId is set, but
                    // done stays false and an error is shown.
                    GroupBuyMerchantApi.onShelfDeal(resultId)
                    AppToast.show("已上架")
                } else {
                    AppToast.show("草稿已保存")
                }
                _done.value = true
            } catch (_: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                // Falls back to a fixed message when the server message is blank.
                if (e.code == 401) _expired.value = true else _error.value = e.serverMessage.ifBlank { "保存失败，请稍后重试" }
            } catch (e: Throwable) {
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 保存团购商品失败: ${e.message}")
            } finally {
                _saving.value = false
                _submitting.value = false
            }
        }
    }

    /**
     * 本地校验表单，任一不通过返回错误描述，全部通过返回空字符串。
     */
    private fun validate(f: GroupBuyMerchantDealForm): String {
        val title = f.title.trim()
        if (title.isEmpty()) return "请输入商品标题"
        // Length is checked after trimming: "A" fails, while "  AB  " passes as 2 characters.
        if (title.length !in 2..128) return "商品标题需为 2-128 个字"
        if (f.categoryId.isBlank()) return "请选择商品类目"
        if (f.coverUrl.isBlank()) return "请上传商品封面"
        if (f.storeIds.isEmpty()) return "请至少绑定一家门店"
        if (f.skus.isEmpty()) return "请至少添加一个规格"
        f.skus.forEachIndexed { index, sku ->
            val n = index + 1
            if (sku.specName.trim().isEmpty()) return "第 $n 个规格缺少名称"
            // Both prices are converted with gbMerchantYuanToCents and compared as whole numbers.
            // An original price equal to the sale price is allowed; only a lower one is rejected.
            val sale = gbMerchantYuanToCents(sku.saleYuan)
            val original = gbMerchantYuanToCents(sku.originalYuan)
            if (sale <= 0) return "第 $n 个规格销售价必须大于 0"
            if (original < sale) return "第 $n 个规格原价不能低于销售价"
            // Stock that cannot be parsed counts as 0 and passes; only a parsed negative number
            // fails.
            if ((sku.stock.toIntOrNull() ?: 0) < 0) return "第 $n 个规格库存不能为负"
        }
        // An empty contents list passes, because the loop then checks no groups.
        f.contents.forEachIndexed { index, group ->
            val n = index + 1
            if (group.items.isEmpty()) return "第 $n 组套餐内容至少包含 1 项"
            group.items.forEach { item ->
                if (item.name.trim().isEmpty()) return "第 $n 组存在未填写的套餐项名称"
            }
        }
        // A validityType of 1 requires a fixed start and end. Any other value is checked by
        // validDays instead. The normalized strings are compared as text.
        if (f.validityType == 1) {
            if (f.validStartTime.isBlank() || f.validEndTime.isBlank()) return "固定有效期需要填写开始与结束时间"
            if (!isGbDateTime(f.validStartTime) || !isGbDateTime(f.validEndTime)) return "有效期时间格式应为 yyyy-MM-dd HH:mm"
            if (normalizeGbDateTime(f.validStartTime) >= normalizeGbDateTime(f.validEndTime)) {
                return "有效期开始时间必须早于结束时间"
            }
        } else if ((f.validDays.toIntOrNull() ?: 0) <= 0) {
            return "购买后有效天数必须大于 0"
        }
        // A value of 0 means no weekday bit is set.
        if (f.weekdays == 0) return "请至少选择一个可用星期"
        return ""
    }

    /**
     * 将表单映射为后端请求体。所有金额字段 元→分，媒体列表按 image+video 拼装，
     * 固定有效期时才填写 valid_start_time/valid_end_time。
     */
    private fun buildPayload(f: GroupBuyMerchantDealForm): Map<String, Any> {
        val media = buildList {
            // Blank image URLs are skipped. Images are sent as type 1 and the video as type 2,
            // each with an empty cover.
            f.images.filter { it.isNotBlank() }.forEach { add(mapOf("type" to 1, "url" to it, "cover" to "")) }
            if (f.videoUrl.isNotBlank()) add(mapOf("type" to 2, "url" to f.videoUrl.trim(), "cover" to ""))
        }
        // Only dealType 3 sends total_uses from the SKU, and only dealType 2 sends face value and
        // threshold. Other types send 1 use and 0 cents.
        val multi = f.dealType == 3
        val cash = f.dealType == 2
        // Unparsable numbers fall back to defaults, which are then clamped. For example,
        // total_uses "" or "0" becomes 1 and max_per_order "0" becomes 1, while stock "-3" becomes
        // 0. valid_days is sent in every validity mode, but the start and end times are sent only
        // when validityType is 1. The purchase notice is split into one entry per non-blank line.
        return mapOf(
            "title" to f.title.trim(),
            "subtitle" to f.subtitle.trim(),
            "category_id" to f.categoryId,
            "deal_type" to f.dealType,
            "cover_url" to f.coverUrl,
            "media" to media,
            "stores" to f.storeIds.toList(),
            "contents" to f.contents.map { group ->
                mapOf(
                    "group_name" to group.groupName.trim(),
                    "items" to group.items.map { item ->
                        mapOf(
                            "name" to item.name.trim(),
                            "quantity" to (item.quantity.toDoubleOrNull() ?: 1.0),
                            "unit" to item.unit.ifBlank { "份" },
                            "value_cents" to gbMerchantYuanToCents(item.valueYuan),
                        )
                    },
                )
            },
            "skus" to f.skus.map { sku ->
                mapOf(
                    "id" to sku.id,
                    "sku_code" to sku.skuCode,
                    "spec_name" to sku.specName.trim(),
                    "sale_price_cents" to gbMerchantYuanToCents(sku.saleYuan),
                    "original_price_cents" to gbMerchantYuanToCents(sku.originalYuan),
                    "stock" to (sku.stock.toIntOrNull() ?: 0).coerceAtLeast(0),
                    "limit_per_user" to (sku.limitPerUser.toIntOrNull() ?: 0).coerceAtLeast(0),
                    "total_uses" to if (multi) (sku.totalUses.toIntOrNull() ?: 1).coerceAtLeast(1) else 1,
                    "face_value_cents" to if (cash) gbMerchantYuanToCents(sku.faceValueYuan) else 0L,
                    "threshold_cents" to if (cash) gbMerchantYuanToCents(sku.thresholdYuan) else 0L,
                )
            },
            "validity_type" to f.validityType,
            "valid_days" to (f.validDays.toIntOrNull() ?: 0),
            "valid_start_time" to if (f.validityType == 1) normalizeGbDateTime(f.validStartTime) else "",
            "valid_end_time" to if (f.validityType == 1) normalizeGbDateTime(f.validEndTime) else "",
            "use_time_rules" to f.timeRules
                .filter { it.start.isNotBlank() && it.end.isNotBlank() }
                .map { mapOf("start" to it.start.trim(), "end" to it.end.trim()) },
            "use_weekdays" to f.weekdays,
            "holiday_rule" to f.holidayRule,
            "max_per_order" to (f.maxPerOrder.toIntOrNull() ?: 1).coerceAtLeast(1),
            "limit_per_user" to (f.limitPerUser.toIntOrNull() ?: 0).coerceAtLeast(0),
            "limit_per_device" to (f.limitPerDevice.toIntOrNull() ?: 0).coerceAtLeast(0),
            "refund_policy" to mapOf(
                "unused_refundable" to f.unusedRefundable,
                "expire_auto_refund" to f.expireAutoRefund,
                "partial_refund_enabled" to f.partialRefundEnabled,
                "refund_audit_mode" to f.refundAuditMode,
            ),
            "reservation_required" to if (f.reservationRequired) 1 else 0,
            "reservation_advance_days" to (f.reservationAdvanceDays.toIntOrNull() ?: 0).coerceAtLeast(0),
            "purchase_notice" to f.purchaseNotice.split('\n').map { it.trim() }.filter { it.isNotEmpty() },
        )
    }
}
