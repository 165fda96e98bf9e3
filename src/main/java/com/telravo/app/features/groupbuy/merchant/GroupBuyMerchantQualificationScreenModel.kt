/*
 * Screen model for a group-buy merchant's qualification form. On creation it loads the current
 * qualification and fills the editable license URL, license expiry date and industry URL list.
 * Photo picking is routed through pickerTarget: pickLicense or pickIndustry sets it, and
 * onPhotosPicked reads and clears it, uploads the images through OssUploader and stores the
 * returned URLs. submit sends the three editable values and then reloads. Failures go to error,
 * except that a session-expiry failure during load or submit sets expired instead.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.api.model.GroupBuyMerchantQualificationData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 团购商家资质：加载、上传营业执照/行业资质并提交，会话过期时标记 expired。
 */
class GroupBuyMerchantQualificationScreenModel : ScreenModel {

    /**
     * Starts true because init calls load right away, so the first state shows loading rather than
     * an empty form.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Holds the raw response. If the API returns null, the editable fields keep whatever values
     * they already had.
     */
    private val _data = MutableStateFlow<GroupBuyMerchantQualificationData?>(null)
    val data: StateFlow<GroupBuyMerchantQualificationData?> = _data.asStateFlow()

    private val _licenseUrl = MutableStateFlow("")
    val licenseUrl: StateFlow<String> = _licenseUrl.asStateFlow()
    private val _licenseExpireDate = MutableStateFlow("")
    val licenseExpireDate: StateFlow<String> = _licenseExpireDate.asStateFlow()
    private val _industryUrls = MutableStateFlow<List<String>>(emptyList())
    val industryUrls: StateFlow<List<String>> = _industryUrls.asStateFlow()

    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()
    /**
     * Holds "license" or "industry" while a picker is open and null otherwise. onPhotosPicked uses
     * it to decide where uploaded URLs go.
     */
    private val _pickerTarget = MutableStateFlow<String?>(null)
    val pickerTarget: StateFlow<String?> = _pickerTarget.asStateFlow()
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    init { load() }

    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val q = GroupBuyMerchantApi.getQualification()
                _data.value = q
                if (q != null) {
                    // 有待审变更时展示待审变更值，否则老值
                    val ch = q.pendingChange
                    // The pending values are used only when the flag is set and the change object
                    // is present. A flag without a change object falls through to the approved
                    // list.
                    if (q.changePending && ch != null) {
                        _licenseUrl.value = ch.licenseUrl
                        _licenseExpireDate.value = ch.licenseExpireDate
                        _industryUrls.value = ch.industryLicenseUrls
                    } else {
                        // The URL and expiry date both come from the first business_license entry,
                        // or are empty strings if there is none. Industry URLs are every
                        // industry_license entry, in list order.
                        _licenseUrl.value = q.list.firstOrNull { it.type == "business_license" }?.url.orEmpty()
                        _licenseExpireDate.value = q.list.firstOrNull { it.type == "business_license" }?.expireDate.orEmpty()
                        _industryUrls.value = q.list.filter { it.type == "industry_license" }.map { it.url }
                    }
                }
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载资质失败: ${e.message}")
                }
            } finally { _loading.value = false }
        }
    }

    fun setLicenseExpireDate(value: String) { _licenseExpireDate.value = value; _error.value = "" }
    fun clearIndustry() { _industryUrls.value = emptyList() }

    /**
     * Both pickers are ignored while an upload is running, so a new pick cannot retarget a batch
     * that is still in progress.
     */
    fun pickLicense() { if (_uploading.value) return; _pickerTarget.value = "license" }
    fun pickIndustry() { if (_uploading.value) return; _pickerTarget.value = "industry" }
    fun cancelPicker() { _pickerTarget.value = null }

    fun onPhotosPicked(photos: List<PhotoItem>) {
        // The target is read and then cleared before any checks, so the picker closes even when
        // nothing gets uploaded.
        val target = _pickerTarget.value
        _pickerTarget.value = null
        val images = photos.filter { it.mediaType == MediaType.IMAGE }
        if (target.isNullOrBlank() || images.isEmpty()) return
        _uploading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                if (target == "license") {
                    // Only the first image is used for the license. Unreadable or empty bytes set
                    // an error and return, and finally still resets uploading.
                    val bytes = PhotoBytesLoader.loadBytes(images.first().id)
                    if (bytes == null || bytes.isEmpty()) { _error.value = "读取图片失败，请换一张"; return@launch }
                    when (val res = OssUploader.uploadImage(bytes, "gb_license_${currentTimeMillis()}.jpg")) {
                        is OssUploadResult.Success -> _licenseUrl.value = res.url
                        is OssUploadResult.Failure -> _error.value = "上传失败：${res.message}"
                    }
                } else {
                    // New URLs are appended to the existing list. At most nine images are
                    // processed per pick, so picking 12 uploads only the first 9. Unreadable
                    // images are skipped silently. The first upload failure stops the loop, but
                    // URLs already uploaded are kept because the list is assigned after the loop.
                    val urls = _industryUrls.value.toMutableList()
                    for (p in images.take(9)) {
                        val bytes = PhotoBytesLoader.loadBytes(p.id) ?: continue
                        if (bytes.isEmpty()) continue
                        when (val res = OssUploader.uploadImage(bytes, "gb_industry_${currentTimeMillis()}.jpg")) {
                            is OssUploadResult.Success -> urls += res.url
                            is OssUploadResult.Failure -> { _error.value = "上传失败：${res.message}"; break }
                        }
                    }
                    _industryUrls.value = urls
                }
            } catch (e: Throwable) {
                // Upload exceptions are not passed to handleExpired, so an expired session shows
                // here as error text.
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 上传资质失败: ${e.message}")
            } finally { _uploading.value = false }
        }
    }

    fun submit() {
        if (_submitting.value) return
        // Only the license URL is required. The expiry date and industry list may be empty.
        if (_licenseUrl.value.isBlank()) { _error.value = "请先上传营业执照"; return }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.submitQualification(_licenseUrl.value, _licenseExpireDate.value, _industryUrls.value)
                // load starts its own coroutine, so submitting goes false as soon as this call
                // returns while the reload keeps running separately.
                load()  // 提交后重新拉取资质
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("🟡 [$TAG] 提交资质失败: ${e.message}")
                }
            } finally { _submitting.value = false }
        }
    }

    private fun handleExpired(e: Throwable): Boolean {
        // A dedicated expiry exception or an ApiException with code 401 counts as expiry.
        // Returning true tells the caller to skip its error text.
        if (e is GroupBuyMerchantSessionExpiredException || (e is ApiException && e.code == 401)) {
            _expired.value = true
            return true
        }
        return false
    }

    companion object { private const val TAG = "GroupBuyMerchantQualify" }
}
