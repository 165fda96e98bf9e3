package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyCategory
import com.telravo.app.api.model.GroupBuyProviderDraft
import com.telravo.app.api.model.GroupBuyProviderRegionBusiness
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.groupbuy.merchant.GroupBuyPickedAddress
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 开店准入草稿 ScreenModel */
class GroupBuyProviderDraftCreateScreenModel : ScreenModel {

    companion object {
        /**
         * Used only as the prefix of the debug println lines.
         */
        private const val TAG = "GroupBuyProviderDraftCreate"
    }

    // 基础信息
    private val _merchantName = MutableStateFlow("")
    val merchantName: StateFlow<String> = _merchantName.asStateFlow()
    private val _contactMobile = MutableStateFlow("")
    val contactMobile: StateFlow<String> = _contactMobile.asStateFlow()

    // 企业资质
    private val _subjectType = MutableStateFlow(1)
    /**
     * Starts at 1 and is sent unchanged as subject_type; setSubjectType accepts any Int without a
     * range check.
     */
    val subjectType: StateFlow<Int> = _subjectType.asStateFlow()
    private val _companyName = MutableStateFlow("")
    val companyName: StateFlow<String> = _companyName.asStateFlow()
    private val _creditCode = MutableStateFlow("")
    val creditCode: StateFlow<String> = _creditCode.asStateFlow()
    private val _legalName = MutableStateFlow("")
    val legalName: StateFlow<String> = _legalName.asStateFlow()
    private val _legalIdNo = MutableStateFlow("")
    val legalIdNo: StateFlow<String> = _legalIdNo.asStateFlow()
    private val _licenseUrl = MutableStateFlow("")
    val licenseUrl: StateFlow<String> = _licenseUrl.asStateFlow()
    private val _licenseExpireDate = MutableStateFlow("")
    val licenseExpireDate: StateFlow<String> = _licenseExpireDate.asStateFlow()

    // 联系与地址
    private val _contactName = MutableStateFlow("")
    val contactName: StateFlow<String> = _contactName.asStateFlow()
    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()
    // 地址选点结果（省市区 + 经纬度）；首店也使用此经纬度。
    private val _pickedAddress = MutableStateFlow(GroupBuyPickedAddress())
    val pickedAddress: StateFlow<GroupBuyPickedAddress> = _pickedAddress.asStateFlow()
    /**
     * Written only by onPickedAddressChange; validate requires 5..255 trimmed characters, and it
     * also stands in for any store whose own address is blank during validation.
     */
    private val _address = MutableStateFlow("")  // 详细地址
    val address: StateFlow<String> = _address.asStateFlow()

    // 结算账户
    private val _bankName = MutableStateFlow("")
    val bankName: StateFlow<String> = _bankName.asStateFlow()
    private val _bankBranch = MutableStateFlow("")
    val bankBranch: StateFlow<String> = _bankBranch.asStateFlow()
    private val _accountName = MutableStateFlow("")
    val accountName: StateFlow<String> = _accountName.asStateFlow()
    private val _accountNo = MutableStateFlow("")
    val accountNo: StateFlow<String> = _accountNo.asStateFlow()

    // 主营类目
    private val _categoryId = MutableStateFlow("")
    val categoryId: StateFlow<String> = _categoryId.asStateFlow()
    private val _categoryName = MutableStateFlow("")
    val categoryName: StateFlow<String> = _categoryName.asStateFlow()

    // 首店门店
    private val _stores = MutableStateFlow(listOf(GbDraftStoreForm(key = 1)))
    val stores: StateFlow<List<GbDraftStoreForm>> = _stores.asStateFlow()
    /**
     * Only grows, so a key is never reused after its store is removed.
     */
    private var nextStoreKey = 2

    // 服务区县 + 类目
    private val _region = MutableStateFlow<GroupBuyProviderRegionBusiness?>(null)
    /**
     * Null until loadOptions succeeds; submit refuses to proceed while no region code is
     * available.
     */
    val region: StateFlow<GroupBuyProviderRegionBusiness?> = _region.asStateFlow()
    private val _categories = MutableStateFlow<List<GroupBuyCategory>>(emptyList())
    val categories: StateFlow<List<GroupBuyCategory>> = _categories.asStateFlow()

    // 上传状态（key：license / store:{key}）
    private val _pickerTarget = MutableStateFlow<String?>(null)
    /**
     * Either "license" or "store:<key>" while a picker is requested, null otherwise.
     */
    val pickerTarget: StateFlow<String?> = _pickerTarget.asStateFlow()
    private val _uploading = MutableStateFlow(false)
    /**
     * True during an upload; it blocks both pick* calls and submit.
     */
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()
    private val _expired = MutableStateFlow(false)
    /**
     * Set by handleExpired instead of an error message when the session is no longer valid.
     */
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    // 创建成功后的草稿
    private val _created = MutableStateFlow<GroupBuyProviderDraft?>(null)
    /**
     * Non-null once createDraft has returned a draft.
     */
    val created: StateFlow<GroupBuyProviderDraft?> = _created.asStateFlow()

    /**
     * Region and categories start loading as soon as the model is built.
     */
    init {
        loadOptions()
    }

    // ==================== 字段输入 ====================

    fun onMerchantNameChange(value: String) {
        _merchantName.value = value.take(128); _error.value = ""
    }

    fun onContactMobileChange(value: String) {
        // For example "138-0013-8000" keeps its digits "13800138000", which is exactly the 11 that
        // validate requires.
        _contactMobile.value = value.filter { it.isDigit() }.take(11)
        _error.value = ""
    }

    fun setSubjectType(value: Int) {
        _subjectType.value = value; _error.value = ""
    }

    fun onCompanyNameChange(value: String) {
        _companyName.value = value.take(128); _error.value = ""
    }

    fun onCreditCodeChange(value: String) {
        // Lowercase letters are uppercased and separators dropped; validate accepts only a result
        // of exactly 18 characters.
        _creditCode.value = value.uppercase().filter { it.isLetterOrDigit() }.take(18)
        _error.value = ""
    }

    fun onLegalNameChange(value: String) {
        _legalName.value = value.take(64); _error.value = ""
    }

    fun onLegalIdNoChange(value: String) {
        // A lowercase x becomes X and is kept, while any other letter is removed.
        _legalIdNo.value = value.uppercase().filter { it.isDigit() || it == 'X' }.take(18)
        _error.value = ""
    }

    fun clearLicense() {
        _licenseUrl.value = ""
    }

    fun onLicenseExpireChange(value: String) {
        // Only cut at 10 characters; validate does not check this field, and it is sent trimmed.
        _licenseExpireDate.value = value.take(10)
    }

    fun onContactNameChange(value: String) {
        _contactName.value = value.take(64); _error.value = ""
    }

    fun onEmailChange(value: String) {
        // validate only checks that a non-blank value contains "@".
        _email.value = value.trim().take(64)
    }

    /** 地址选点回填。地址与首店经纬度由 submit() 最终取值。 */
    fun onPickedAddressChange(value: GroupBuyPickedAddress) {
        // The stored pick keeps at most 255 characters, while _address receives the full trimmed
        // text, so validate's range check is what bounds it.
        _pickedAddress.value = value.copy(address = value.address.take(255))
        // 联动详细地址字段
        _address.value = value.address.trim()
        _error.value = ""
    }

    fun onBankNameChange(value: String) {
        _bankName.value = value.take(64); _error.value = ""
    }

    fun onBankBranchChange(value: String) {
        _bankBranch.value = value.take(64)
    }

    fun onAccountNameChange(value: String) {
        _accountName.value = value.take(64); _error.value = ""
    }

    fun onAccountNoChange(value: String) {
        _accountNo.value = value.filter { it.isDigit() }.take(32)
        _error.value = ""
    }

    fun setCategory(category: GroupBuyCategory) {
        _categoryId.value = category.id
        _categoryName.value = category.name
        _error.value = ""
    }

    // ==================== 门店 ====================

    fun addStore() {
        // At most five store forms are allowed.
        if (_stores.value.size >= 5) return
        _stores.value = _stores.value + GbDraftStoreForm(key = nextStoreKey++)
    }

    fun removeStore(key: Int) {
        // At least one store always remains; an unknown key leaves the list unchanged.
        if (_stores.value.size <= 1) return
        _stores.value = _stores.value.filterNot { it.key == key }
    }

    fun updateStoreName(key: Int, value: String) {
        _stores.value = _stores.value.map {
            if (it.key == key) it.copy(name = value.take(128)) else it
        }
        _error.value = ""
    }

    fun updateStoreAddress(key: Int, value: String) {
        _stores.value = _stores.value.map {
            if (it.key == key) it.copy(address = value.take(255)) else it
        }
        _error.value = ""
    }

    fun updateStorePhone(key: Int, value: String) {
        val clean = value.filter { it.isDigit() }.take(11)
        _stores.value = _stores.value.map {
            if (it.key == key) it.copy(phone = clean) else it
        }
    }

    /**
     * Called after an upload finishes; if that store was removed meanwhile, no entry matches and
     * nothing changes.
     */
    fun updateStoreCover(key: Int, url: String) {
        _stores.value = _stores.value.map {
            if (it.key == key) it.copy(coverUrl = url) else it
        }
    }

    // ==================== 图片上传 ====================

    /** 触发营业执照照片选择。 */
    fun pickLicense() {
        // While an upload runs the request is ignored, so only one target is ever pending.
        if (_uploading.value) return
        _pickerTarget.value = "license"
    }

    /** 触发门店头图选择。 */
    fun pickStoreCover(key: Int) {
        if (_uploading.value) return
        _pickerTarget.value = "store:$key"
    }

    fun cancelPicker() {
        _pickerTarget.value = null
    }

    fun onPhotosPicked(photos: List<PhotoItem>) {
        val target = _pickerTarget.value
        // The target is cleared before anything else, so the picker closes even when nothing
        // usable was picked.
        _pickerTarget.value = null
        if (target.isNullOrBlank()) return
        // Only the first image counts; an empty list or one without images returns before
        // uploading is set.
        val picked = photos.firstOrNull { it.mediaType == MediaType.IMAGE } ?: return
        // Set before the coroutine starts, so a second pick or submit is blocked at once.
        _uploading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val bytes = PhotoBytesLoader.loadBytes(picked.id)
                // The return still passes through finally, which resets uploading.
                if (bytes == null || bytes.isEmpty()) {
                    _error.value = "读取图片失败，请换一张"
                    return@launch
                }
                val fileName = "gb_provider_draft_${currentTimeMillis()}.jpg"
                when (val result = OssUploader.uploadImage(bytes, fileName)) {
                    is OssUploadResult.Success -> {
                        if (target == "license") {
                            _licenseUrl.value = result.url
                        } else {
                            // For example "store:3" yields key 3; a suffix that is not a number
                            // drops the URL.
                            val key = target.removePrefix("store:").toIntOrNull()
                            if (key != null) updateStoreCover(key, result.url)
                        }
                    }
                    is OssUploadResult.Failure -> _error.value = "上传失败：${result.message}"
                }
            } finally {
                _uploading.value = false
            }
        }
    }

    // ==================== 提交 ====================

    fun submit() {
        // Blocks a second submission and any submission while an image is still uploading.
        if (_submitting.value || _uploading.value) return
        // The first failing rule's message becomes the error and nothing is sent.
        validate()?.let { _error.value = it; return }
        val regionCode = _region.value?.region?.regionCode.orEmpty()
        if (regionCode.isBlank()) {
            _error.value = "未读取到服务区县，请返回重进"
            return
        }

        // 选点所在区县必须与服务区县一致
        val picked = _pickedAddress.value
        val pickedCode = picked.districtCode.trim()
        // A blank picked code skips the check; for example a picked code 110105 against region
        // 110108 stops with an error naming both places.
        if (pickedCode.isNotBlank() && pickedCode != regionCode) {
            val pickedText = listOf(picked.province, picked.city, picked.district)
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .ifBlank { pickedCode }
            _error.value = "地址所在区县（$pickedText）不在您的服务区县（${gbProviderRegionBusinessText(_region.value)}）内，请核对地址"
            return
        }
        // 未选点时回落到服务区县编码
        val finalDistrictCode = pickedCode.ifBlank { regionCode }
        val finalLat = picked.lat
        val finalLng = picked.lng

        _submitting.value = true; _error.value = ""
        screenModelScope.launch {
            try {
                // A blank store address is sent blank here; the fallback to the detailed address
                // exists only in validate's length check.
                val storeMaps = _stores.value.mapIndexed { index, store ->
                    mapOf<String, Any?>(
                        "name" to store.name.trim(),
                        "address" to store.address.trim(),
                        "phone" to store.phone.trim(),
                        "cover_url" to store.coverUrl.trim(),
                        // 仅首店带选点经纬度
                        "lat" to if (index == 0) finalLat else 0.0,
                        "lng" to if (index == 0) finalLng else 0.0,
                    )
                }
                val applyInfo = mapOf<String, Any?>(
                    "subject_type" to _subjectType.value,
                    "company_name" to _companyName.value.trim(),
                    "credit_code" to _creditCode.value.trim(),
                    "legal_name" to _legalName.value.trim(),
                    "legal_id_no" to _legalIdNo.value.trim(),
                    "license_url" to _licenseUrl.value.trim(),
                    "license_expire_date" to _licenseExpireDate.value.trim(),
                    "contact_name" to _contactName.value.trim(),
                    "email" to _email.value.trim(),
                    "address" to _address.value.trim(),
                    "settlement_bank_name" to _bankName.value.trim(),
                    "settlement_branch" to _bankBranch.value.trim(),
                    "settlement_account_name" to _accountName.value.trim(),
                    "settlement_account_no" to _accountNo.value.trim(),
                    "main_category_id" to (_categoryId.value.toLongOrNull() ?: 0L),
                )
                val draft = GroupBuyProviderApi.createDraft(
                    merchantName = _merchantName.value,
                    contactMobile = _contactMobile.value,
                    districtCode = finalDistrictCode,
                    stores = storeMaps,
                    qualification = applyInfo,
                )
                _created.value = draft
            } catch (t: Throwable) {
                // A session failure only sets expired and leaves the error text empty.
                if (handleExpired(t)) return@launch
                _error.value = t.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 创建草稿失败: ${t.message}")
            } finally {
                // Runs on success and failure alike, so the submit button is re-enabled.
                _submitting.value = false
            }
        }
    }

    /**
     * Checks run in a fixed order and return the first failing message, or null when every rule
     * passes.
     */
    private fun validate(): String? {
        // Length counts trimmed characters, so " A " has length 1 and fails.
        if (_merchantName.value.trim().length !in 2..128) return "商家名称需为 2-128 个字"
        if (_contactMobile.value.length != 11) return "请填写商家 11 位手机号"
        if (_companyName.value.trim().length !in 2..128) return "主体名称需为 2-128 个字"
        if (_creditCode.value.length != 18) return "统一社会信用代码应为 18 位"
        if (_legalName.value.trim().length !in 2..64) return "法人姓名格式不正确"
        if (!gbDraftValidIdNo(_legalIdNo.value)) return "法人身份证号格式不正确"
        if (_licenseUrl.value.isBlank()) return "请上传营业执照"
        if (_contactName.value.trim().length !in 2..64) return "联系人姓名格式不正确"
        if (_email.value.isNotBlank() && !_email.value.contains("@")) return "邮箱格式不正确"
        if (_address.value.trim().length !in 5..255) return "详细地址需为 5-255 个字"
        if (_bankName.value.isBlank() || _accountName.value.isBlank()) return "请填写结算银行与开户名"
        if (_accountNo.value.length !in 8..32) return "结算账号格式不正确"
        // A category id that is empty or not a number counts as 0, meaning nothing is selected.
        if ((_categoryId.value.toLongOrNull() ?: 0L) == 0L) return "请选择主营类目"
        _stores.value.forEachIndexed { index, store ->
            val tag = "门店 ${index + 1}"
            if (store.name.trim().length !in 2..128) return "$tag 名称需为 2-128 个字"
            // For example a store with a blank address and a detailed address of "朝阳路 88 号" passes
            // with that address's length.
            val addr = store.address.trim().ifBlank { _address.value.trim() }
            if (addr.length !in 5..255) return "$tag 地址需为 5-255 个字"
            // Store phone is optional, but if present it must be 11 digits.
            if (store.phone.isNotBlank() && store.phone.length != 11) return "$tag 电话格式不正确"
        }
        return null
    }

    // ==================== 工具 ====================

    private fun handleExpired(t: Throwable): Boolean {
        // Either the provider session exception or an HTTP-style 401 code from ApiException counts
        // as an expired session.
        if (t is GroupBuyProviderSessionExpiredException
            || (t is ApiException && t.code == 401)
        ) {
            _expired.value = true
            return true
        }
        return false
    }

    /**
     * The two loads have separate try blocks, so a failed region load does not stop the category
     * load.
     */
    private fun loadOptions() {
        screenModelScope.launch {
            try {
                _region.value = GroupBuyProviderApi.getRegion()
            } catch (t: Throwable) {
                // Only the region load can mark the session expired; a failed category load is
                // just logged in debug builds.
                if (!handleExpired(t)) {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 加载服务区县失败: ${t.message}")
                }
            }
            try {
                // Sub-categories are dropped, so only the top-level categories are offered.
                _categories.value = GroupBuyApi.getCategories().list.map { it.copy(children = emptyList()) }
            } catch (t: Throwable) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 加载类目失败: ${t.message}")
            }
        }
    }
}
