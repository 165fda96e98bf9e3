/*
 * Holds the state of a merchant screen that creates a store, or edits one when storeId is
 * non-blank. The form and the loading, saving, uploading, error, done and expired flags are
 * StateFlows the UI observes. In edit mode with a valid session, init calls load once; it fills
 * the form and records the original business and audit statuses that validate and save compare
 * against later. Photos flow from pickCover or pickImages, which set pickerTarget, to
 * onPhotosPicked, which uploads them in order and writes the URLs into the form. save validates
 * synchronously, builds a payload map, then in edit mode may set the business status before the
 * PUT, or in create mode creates the store and may set its status afterwards.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 商户后台门店编辑屏状态。
 *
 * - storeId 为空 → 新建模式；非空 → 编辑模式（首次进入拉一次详情回填）
 * - 头图/营业照单独管理；营业时间可编辑多段（至少保留一段）
 * - 保存：payload 带 submit_audit=true（待审核）；编辑 PUT + 营业状态差异时额外调 status
 */
class GroupBuyMerchantStoreEditScreenModel(
    private val storeId: String = "",
) : ScreenModel {

    private val _form = MutableStateFlow(GbStoreForm())
    val form: StateFlow<GbStoreForm> = _form.asStateFlow()

    /**
     * Starts true in edit mode so a spinner shows before load's coroutine runs; init turns it off
     * when the session is already invalid.
     */
    private val _loading = MutableStateFlow(storeId.isNotBlank())
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * An empty string means no error; editForm and every operation clear it before they start.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Nothing in this class resets it to false, so after one successful save it stays true.
     */
    private val _done = MutableStateFlow(false)
    /** 保存成功一次性信号。 */
    val done: StateFlow<Boolean> = _done.asStateFlow()

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** 原营业状态（编辑模式用来判断要不要单调 status 接口）。 */
    private var originalBusinessStatus: Int = 1

    /** 原审核状态（决定能否把营业状态切到营业中）。 */
    private var originalAuditStatus: Int = 0

    private val _uploading = MutableStateFlow(false)
    /** 头图/营业照上传中；上传期间不再打开选图面板。 */
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    /**
     * 照片选择面板当前目标：`"cover"` 头图 / `"images"` 营业照 / null 关闭。
     */
    private val _pickerTarget = MutableStateFlow<String?>(null)
    val pickerTarget: StateFlow<String?> = _pickerTarget.asStateFlow()

    /**
     * The session is checked first, so an expired session never leads to a detail request.
     */
    init {
        if (!GroupBuyMerchantSession.isValid()) {
            _expired.value = true
            _loading.value = false
        } else if (storeId.isNotBlank()) {
            load()
        }
    }

    /** 加载门店详情（也用于重试）。 */
    fun load() {
        // In create mode this returns at once, so retry only means something when editing.
        if (storeId.isBlank()) return
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val store = GroupBuyMerchantApi.getStore(storeId)
                // The form is left untouched here; the finally block still clears loading.
                if (store == null) {
                    _error.value = "门店不存在或已删除"
                    return@launch
                }
                // The originals are recorded only after a successful load; in create mode they
                // keep their defaults of 1 and 0.
                _form.value = store.toGbStoreForm()
                originalBusinessStatus = _form.value.businessStatus
                originalAuditStatus = store.auditStatus
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                // A 401 ApiException is handled the same way as the session-expired exception.
                if (e.code == 401) {
                    _expired.value = true
                } else {
                    _error.value = e.gbMerchantErrorText()
                }
            } catch (t: Throwable) {
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载门店详情失败: ${t.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Applies the change atomically through update and clears the error, so any edit dismisses the
     * last validation message.
     */
    fun editForm(block: (GbStoreForm) -> GbStoreForm) {
        _form.update { block(it) }
        _error.value = ""
    }

    /**
     * 打开头图选图面板；选中后由 [onPhotosPicked] 上传并回写 coverUrl。
     */
    fun pickCover() {
        // While an upload is running, the picker cannot be reopened.
        if (_uploading.value) return
        _pickerTarget.value = "cover"
    }

    /** 同 [pickCover]，多选追加到 images（去重 + 限 9 张）。 */
    fun pickImages() {
        if (_uploading.value) return
        _pickerTarget.value = "images"
    }

    fun cancelPicker() { _pickerTarget.value = null }

    /**
     * 照片选择回调。上传后写入 form 字段（cover 取第一张、images 追加去重）。
     * 当前目标由 [_pickerTarget] 决定。
     */
    fun onPhotosPicked(photos: List<PhotoItem>) {
        // The target is read and cleared first, so the panel closes even when nothing usable was
        // picked; with no target the pick is ignored.
        val target = _pickerTarget.value ?: return
        _pickerTarget.value = null
        val images = photos.filter { it.mediaType == MediaType.IMAGE }
        if (images.isEmpty()) return
        _uploading.value = true
        _error.value = ""
        screenModelScope.launch {
            val urls = mutableListOf<String>()
            try {
                for (pick in images) {
                    val bytes = PhotoBytesLoader.loadBytes(pick.id)
                    // Photos whose bytes can't be loaded are skipped without an error message.
                    if (bytes == null || bytes.isEmpty()) continue
                    // The suffix counts successful uploads, not picks; for example, if the first
                    // photo is skipped, the next upload is still named with _0.
                    val filename = "gb_store_${currentTimeMillis()}_${urls.size}.jpg"
                    when (val result = OssUploader.uploadImage(bytes, filename)) {
                        is OssUploadResult.Success -> urls += result.url
                        is OssUploadResult.Failure -> {
                            _error.value = "图片上传失败：${result.message}"
                            // Only the first failure is reported; URLs uploaded before it are
                            // still written into the form below.
                            break
                        }
                    }
                }
                if (urls.isNotEmpty()) {
                    _form.update {
                        // The cover takes the first URL. For images, 8 existing plus 3 new
                        // distinct URLs make 11, and take(9) keeps the 8 old ones and the first
                        // new one.
                        when (target) {
                            "cover" -> it.copy(coverUrl = urls.first())
                            else -> it.copy(
                                images = (it.images + urls)
                                    .distinct()
                                    .take(9)
                            )
                        }
                    }
                }
            } finally {
                // The flag is cleared however the loop ends, so picking is re-enabled.
                _uploading.value = false
            }
        }
    }

    /**
     * An index outside the list matches no row, so the hours stay unchanged.
     */
    fun updateHour(index: Int, block: (GbStoreHourForm) -> GbStoreHourForm) {
        _form.update { form ->
            form.copy(hours = form.hours.mapIndexed { i, h -> if (i == index) block(h) else h })
        }
    }

    fun addHour() {
        _form.update { form ->
            form.copy(hours = form.hours + GbStoreHourForm())
        }
    }

    /**
     * One row always remains; an out-of-range index with two or more rows copies the list
     * unchanged.
     */
    fun removeHour(index: Int) {
        _form.update { form ->
            if (form.hours.size <= 1) form
            else form.copy(hours = form.hours.filterIndexed { i, _ -> i != index })
        }
    }

    /** 保存；payload 始终带 submit_audit=true。 */
    fun save() {
        // Blocks a second tap while a save is in flight.
        if (_saving.value) return
        // The snapshot taken here is what gets validated and sent, so edits made during the
        // request are not included.
        val form = _form.value
        val error = form.validate()
        if (error.isNotBlank()) {
            _error.value = error
            return
        }
        _saving.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val payload = form.buildPayload()
                if (storeId.isNotBlank()) {
                    // 编辑模式：先调营业状态（仅当变化）→ 再 PUT 信息。
                    if (form.businessStatus != originalBusinessStatus) {
                        // If this call throws, updateStore is skipped, the error is shown and done
                        // stays false.
                        GroupBuyMerchantApi.setStoreBusinessStatus(storeId, form.businessStatus)
                    }
                    GroupBuyMerchantApi.updateStore(storeId, payload)
                    AppToast.show("门店已更新")
                } else {
                    // The payload carries no business status. For a new store, only the value 2 is
                    // sent, through a separate call that needs a non-blank returned id.
                    val newStore = GroupBuyMerchantApi.createStore(payload)
                    // 新建后营业状态为 2 时，再单独调一次 status 接口。
                    if (form.businessStatus == 2 && newStore.id.isNotBlank()) {
                        GroupBuyMerchantApi.setStoreBusinessStatus(newStore.id, 2)
                    }
                    AppToast.show("门店已创建，等待平台审核")
                }
                // Set only after every request in the chosen branch has succeeded.
                _done.value = true
            } catch (e: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                if (e.code == 401) {
                    _expired.value = true
                } else {
                    // Unlike load, save shows the server message and falls back to a generic text
                    // when it is blank.
                    _error.value = e.serverMessage.ifBlank { "保存失败，请稍后重试" }
                }
            } catch (t: Throwable) {
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 保存门店失败: ${t.message}")
            } finally {
                _saving.value = false
            }
        }
    }

    /**
     * Returns the message of the first rule that fails, or "" when the form is valid, so the order
     * of the checks decides which message the user sees.
     */
    private fun GbStoreForm.validate(): String {
        // Length is counted after trimming; " a " has length 1 and fails.
        if (name.trim().length !in 2..128) return "门店名称需为 2-128 个字"
        // 省市区都需有；用户未主动获取前给友好提示
        if (province.trim().isEmpty() || city.trim().isEmpty() || district.trim().isEmpty()) {
            return "请用「使用当前位置」或「地图选点」获取完整的省市区，也可点「手动填写」补齐"
        }
        if (cityCode.trim().isEmpty()) {
            return "请获取或填写城市编码，否则附近店 / 城市推荐会失效"
        }
        if (address.trim().length !in 2..255) return "门店详细地址需为 2-255 个字"
        val latText = lat.trim()
        // Latitude and longitude are optional; blank values pass here, and buildPayload then sends
        // 0.0.
        if (latText.isNotEmpty()) {
            val latValue = latText.toDoubleOrNull() ?: return "纬度格式不正确"
            if (latValue < -90.0 || latValue > 90.0) return "纬度需在 -90 ~ 90 之间"
        }
        val lngText = lng.trim()
        if (lngText.isNotEmpty()) {
            val lngValue = lngText.toDoubleOrNull() ?: return "经度格式不正确"
            if (lngValue < -180.0 || lngValue > 180.0) return "经度需在 -180 ~ 180 之间"
        }
        // 起止都为空的时段视作未填写
        val filled = hours.filter { !(it.start.isBlank() && it.end.isBlank()) }
        if (filled.isEmpty()) return "请至少填写一段营业时间"
        // idx counts filled rows only, so with a blank first row the "segment 1" in a message is
        // the second row on screen.
        filled.forEachIndexed { idx, hour ->
            val start = hour.start.trim()
            val end = hour.end.trim()
            if (!GB_STORE_TIME_REGEX.matches(start) || !GB_STORE_TIME_REGEX.matches(end)) {
                return "第 ${idx + 1} 段营业时间格式应为 HH:mm"
            }
            // Compares strings; for zero-padded HH:mm this matches time order, e.g. "09:00" <
            // "18:30". "22:00" to "02:00" fails, which is why overnight hours must be split.
            if (end <= start) {
                return "第 ${idx + 1} 段营业结束时间必须晚于开始时间（跨天请拆成两段）"
            }
        }
        // Applies only in edit mode, when the status is being switched to 1 and the original audit
        // status is not 30.
        if (storeId.isNotBlank() && businessStatus != originalBusinessStatus && businessStatus == 1 &&
            originalAuditStatus != 30
        ) {
            return "门店审核通过后才能营业"
        }
        return ""
    }

    private fun GbStoreForm.buildPayload(): Map<String, Any> {
        // 只保留起止都填写了的时段。
        val clean = hours.map { GbStoreHourForm(it.start.trim(), it.end.trim()) }
        // Rows with one side empty are dropped, though validate has already rejected those.
        val filtered = clean.filter { it.start.isNotEmpty() && it.end.isNotEmpty() }
        // Tags split on both ASCII and full-width commas, so "a, b，,c" becomes [a, b, c].
        return mapOf(
            "name" to name.trim(),
            "cover_url" to coverUrl,
            "images" to images,
            "province" to province.trim(),
            "city" to city.trim(),
            "district" to district.trim(),
            "city_code" to cityCode.trim(),
            "district_code" to districtCode.trim(),
            "address" to address.trim(),
            "lat" to (lat.trim().toDoubleOrNull() ?: 0.0),
            "lng" to (lng.trim().toDoubleOrNull() ?: 0.0),
            "phone" to phone.trim(),
            "business_hours" to filtered.map { mapOf("start" to it.start, "end" to it.end) },
            "tags" to tags.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() },
            "parking_info" to parkingInfo.trim(),
            "poi_id" to poiId,
            "poi_name" to poiName,
            // 新建和编辑都提交审核。
            "submit_audit" to true,
        )
    }

    companion object {
        private const val TAG = "GroupBuyMerchantStoreEdit"
    }
}
