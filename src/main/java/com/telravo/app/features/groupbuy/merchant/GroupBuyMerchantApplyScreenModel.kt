/*
 * Drives a merchant onboarding screen. On creation it fetches the existing application with its
 * binding status, copies any saved application into an editable form, and fetches the category
 * tree once. The UI observes the StateFlows and calls the public methods. A photo pick goes
 * through pickerTarget to onPhotosPicked, which starts upload coroutines that write the returned
 * URLs into the form. submit checks binding, real-name status, agreement and field rules before
 * sending trimmed fields, then reloads. error and notice are shared message channels, and a
 * session-expiry failure raises expired instead of showing a message.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.api.model.GroupBuyMerchantApplyData
import com.telravo.app.api.model.GroupBuyMerchantApplyDetail
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.AppLogger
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
 * 商家入驻数据加载 + 表单状态
 *
 * - load()：拉取入驻信息（含绑定状态）并回填表单
 * - 营业执照 / 行业许可证：PhotoPicker 选图 + OssUploader 上传（文件名前缀 gb_）
 * - 类目树：apply 表单选主营类目用，只加载一次
 */
class GroupBuyMerchantApplyScreenModel : ScreenModel {
    companion object {
        private const val TAG = "GroupBuyMerchantApply"
    }

    /**
     * Starts true because init calls load at once, so the first frame already shows the loading
     * state.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 入驻信息（未加载时为 null） */
    private val _data = MutableStateFlow<GroupBuyMerchantApplyData?>(null)
    val data: StateFlow<GroupBuyMerchantApplyData?> = _data.asStateFlow()

    /**
     * The form is one immutable value replaced through copy or update. fillForm overwrites it
     * entirely whenever a load returns a saved application.
     */
    private val _form = MutableStateFlow(GbMerchantApplyForm())
    val form: StateFlow<GbMerchantApplyForm> = _form.asStateFlow()

    /**
     * An empty list means the categories are not loaded yet. load fetches them only while the list
     * is empty, so an empty server reply is fetched again on every load.
     */
    private val _categories = MutableStateFlow<List<GroupBuyMerchantCategoryNode>>(emptyList())
    val categories: StateFlow<List<GroupBuyMerchantCategoryNode>> = _categories.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /** 营业执照/行业资质上传中·用于按钮禁用 + loading 态 */
    private val _uploadingLicense = MutableStateFlow(false)
    val uploadingLicense: StateFlow<Boolean> = _uploadingLicense.asStateFlow()
    private val _uploadingIndustry = MutableStateFlow(false)
    val uploadingIndustry: StateFlow<Boolean> = _uploadingIndustry.asStateFlow()

    /** 当前要选的图片目标："license" / "industry" / null（仅控制图片选择器弹层） */
    private val _pickerTarget = MutableStateFlow<String?>(null)
    /**
     * onPhotosPicked reads this value and then clears it. Any non-null value other than "license"
     * is treated as industry.
     */
    val pickerTarget: StateFlow<String?> = _pickerTarget.asStateFlow()

    /** 是否展示主营类目选择 BottomSheet */
    private val _categoryPicker = MutableStateFlow(false)
    val categoryPicker: StateFlow<Boolean> = _categoryPicker.asStateFlow()

    /** 加载失败的可见错误（重试入口）；表单校验错误也走这里 */
    private val _error = MutableStateFlow("")
    /**
     * An empty string means there is no message. Most user edits and new operations reset it to
     * empty.
     */
    val error: StateFlow<String> = _error.asStateFlow()

    /** 非错误的操作提示（如"上传成功"），UI 以成功色展示 */
    private val _notice = MutableStateFlow("")
    /**
     * Within this class it is reset only when submit starts, so an upload success message stays
     * until then.
     */
    val notice: StateFlow<String> = _notice.asStateFlow()

    /** 商家登录态过期 */
    private val _expired = MutableStateFlow(false)
    /**
     * Only handleExpired sets this, and nothing in this class sets it back to false.
     */
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    /** 入驻协议是否已勾选 */
    private val _agreed = MutableStateFlow(false)
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    /**
     * Loading starts as soon as the model is created, with no call needed from the UI.
     */
    init {
        load()
    }

    fun setAgreed(value: Boolean) {
        _agreed.value = value
        // Checking the box clears any shown error. Unchecking it leaves the current message.
        if (value) _error.value = ""
    }

    /**
     * Clears the error, then fetches the application. Categories are fetched after it in the same
     * try, so a failed getApply skips them, and a failed category fetch still leaves the new data
     * assigned.
     */
    fun load() {
        _loading.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val detail = GroupBuyMerchantApi.getApply()
                _data.value = detail
                // A saved application replaces the whole form, which discards unsaved local edits.
                // A null detail or null apply leaves the form untouched.
                detail?.apply?.let { fillForm(it) }
                if (_categories.value.isEmpty()) {
                    _categories.value = GroupBuyMerchantApi.getCategories()
                }
            } catch (e: Throwable) {
                // On expiry the coroutine returns without setting an error, and the finally block
                // still clears loading.
                if (handleExpired(e)) return@launch
                _error.value = gbMerchantErrorText(e)
                AppLogger.w(TAG, "加载入驻信息失败: ${e.message}")
            } finally {
                _loading.value = false
            }
        }
    }

    /** 只刷新入驻信息（含绑定状态）·不动表单草稿 */
    fun refreshBinding() {
        // With no data yet this falls back to a full load, which can also refill the form.
        if (_data.value == null) {
            load()
            return
        }
        screenModelScope.launch {
            try {
                val detail = GroupBuyMerchantApi.getApply()
                // A null reply keeps the previous data instead of clearing it.
                if (detail != null) _data.value = detail
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                // Other failures are only logged, so the user sees no message.
                AppLogger.w(TAG, "刷新绑定状态失败: ${e.message}")
            }
        }
    }

    /**
     * MutableStateFlow.update may run the block more than once under contention, so the block
     * should only compute a new form from the one it is given.
     */
    fun updateForm(block: (GbMerchantApplyForm) -> GbMerchantApplyForm) {
        _form.update(block)
        _error.value = ""
    }

    // ── 图片上传 ──

    fun pickLicense() {
        // Opening the picker is ignored while this slot is uploading, so the two upload jobs for
        // the same slot never overlap.
        if (_uploadingLicense.value) return
        _pickerTarget.value = "license"
    }

    fun pickIndustry() {
        if (_uploadingIndustry.value) return
        _pickerTarget.value = "industry"
    }

    fun cancelPicker() {
        _pickerTarget.value = null
    }

    /**
     * 图片选择回调：按目标分流上传
     * - license：只取首张
     * - 其他（industry）：最多取 9 张·追加到现有列表
     */
    fun onPhotosPicked(photos: List<PhotoItem>) {
        // The target is cleared first, so the picker closes even when nothing usable was chosen.
        val target = _pickerTarget.value
        _pickerTarget.value = null
        val images = photos.filter { it.mediaType == MediaType.IMAGE }
        // Non-image items are dropped, and if none remain nothing is uploaded.
        if (target.isNullOrBlank() || images.isEmpty()) return
        // For example, three images picked for the license upload only the first. Twelve images
        // picked for industry upload the first nine.
        when (target) {
            "license" -> uploadLicense(images.first())
            else -> uploadIndustry(images.take(9))
        }
    }

    private fun uploadLicense(photo: PhotoItem) {
        _uploadingLicense.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // Null or empty bytes set an error and return, and finally still clears the
                // uploading flag.
                val bytes = PhotoBytesLoader.loadBytes(photo.id)
                if (bytes == null || bytes.isEmpty()) {
                    _error.value = "读取图片失败，请换一张"
                    return@launch
                }
                // The file name carries a millisecond timestamp.
                val fileName = "gb_license_${currentTimeMillis()}.jpg"
                when (val uploaded = OssUploader.uploadImage(bytes, fileName)) {
                    is OssUploadResult.Success -> {
                        // update is used here instead of a plain assignment, so form edits made
                        // during the upload are kept.
                        _form.update { it.copy(licenseUrl = uploaded.url) }
                        _notice.value = "营业执照上传成功"
                    }
                    is OssUploadResult.Failure -> {
                        _error.value = "营业执照上传失败：${uploaded.message}"
                    }
                }
            } catch (e: Throwable) {
                _error.value = gbMerchantErrorText(e)
                AppLogger.w(TAG, "上传营业执照失败: ${e.message}")
            } finally {
                _uploadingLicense.value = false
            }
        }
    }

    private fun uploadIndustry(photos: List<PhotoItem>) {
        _uploadingIndustry.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // Only the newly uploaded URLs are collected here and appended to the current
                // list at the end, so changes made to industryUrls while this upload runs are
                // kept.
                val urls = mutableListOf<String>()
                for (photo in photos) {
                    val bytes = PhotoBytesLoader.loadBytes(photo.id)
                    // Unreadable photos are skipped without any message.
                    if (bytes == null || bytes.isEmpty()) continue
                    val fileName = "gb_industry_${currentTimeMillis()}.jpg"
                    when (val uploaded = OssUploader.uploadImage(bytes, fileName)) {
                        is OssUploadResult.Success -> urls.add(uploaded.url)
                        is OssUploadResult.Failure -> {
                            // The first failure stops the loop, but URLs from earlier successes
                            // are still appended. For example, with five photos where the third
                            // fails, two URLs are added and the error is shown.
                            _error.value = "行业许可证上传失败：${uploaded.message}"
                            break
                        }
                    }
                }
                // If an exception is thrown mid-loop, the catch block skips this line, so the URLs
                // collected so far are not added.
                _form.update { it.copy(industryUrls = it.industryUrls + urls) }
            } catch (e: Throwable) {
                _error.value = gbMerchantErrorText(e)
                AppLogger.w(TAG, "上传行业许可证失败: ${e.message}")
            } finally {
                _uploadingIndustry.value = false
            }
        }
    }

    fun removeLastIndustry() {
        // On an empty list dropLast returns an empty list, so the call does nothing.
        _form.update { it.copy(industryUrls = it.industryUrls.dropLast(1)) }
    }

    // ── 主营类目选择 ──

    fun openCategoryPicker() {
        _categoryPicker.value = true
    }

    fun closeCategoryPicker() {
        _categoryPicker.value = false
    }

    fun selectCategory(id: Long) {
        // The id is not checked against the loaded categories.
        _form.update { it.copy(mainCategoryId = id) }
        _categoryPicker.value = false
        _error.value = ""
    }

    // ── 提交 ──

    /**
     * 提交入驻：
     * 1. data.appBinding.bound + realnameOk 必须满足，且已勾选入驻协议
     * 2. 基础必填校验（主营类目 >0 / 结算完整 / contact_* / 执照 URL）
     * 3. 提交成功后重新拉取入驻信息
     */
    fun submit() {
        // This guard blocks a repeated tap while a request is running.
        if (_submitting.value) return
        // Checks run in a fixed order: bound, realnameOk, agreement, then validate. The first
        // failing check sets the error and returns before any network call.
        val appBinding = _data.value?.appBinding
        if (appBinding == null || !appBinding.bound) {
            _error.value = "请先绑定已完成实名认证的荟音账号再申请入驻"
            return
        }
        if (!appBinding.realnameOk) {
            _error.value = "绑定的荟音账号未完成实名认证，请先在荟音 App 完成实名认证"
            return
        }
        // The form is captured before launch, so edits made during the request are not sent.
        val f = _form.value
        // 协议确认在表单校验前拦截
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《荟音团购商家入驻协议》"
            return
        }
        val validation = validate(f)
        if (validation.isNotBlank()) {
            _error.value = validation
            return
        }
        // The flag is set before launch, so a second tap is blocked by the guard above.
        _submitting.value = true
        _error.value = ""
        _notice.value = ""
        screenModelScope.launch {
            try {
                // Text fields are trimmed, while the license URL and industry URLs are sent as
                // stored. The category id is sent as a string, and agree_agreement is always true
                // because the agreement gate has already passed.
                val fields = mapOf(
                    "subject_type" to f.subjectType,
                    "company_name" to f.companyName.trim(),
                    "credit_code" to f.creditCode.trim(),
                    "legal_name" to f.legalName.trim(),
                    "legal_id_no" to f.legalIdNo.trim(),
                    "license_url" to f.licenseUrl,
                    "license_expire_date" to f.licenseExpireDate.trim(),
                    "industry_license_urls" to f.industryUrls,
                    "contact_name" to f.contactName.trim(),
                    "contact_mobile" to f.contactMobile.trim(),
                    "email" to f.email.trim(),
                    "province" to f.province.trim(),
                    "city" to f.city.trim(),
                    "district" to f.district.trim(),
                    "district_code" to f.districtCode.trim(),
                    "address" to f.address.trim(),
                    "city_code" to f.cityCode.trim(),
                    "settlement_bank_name" to f.bankName.trim(),
                    "settlement_branch" to f.branch.trim(),
                    "settlement_account_name" to f.accountName.trim(),
                    "settlement_account_no" to f.accountNo.trim(),
                    "main_category_id" to f.mainCategoryId.toString(),
                    "agree_agreement" to true
                )
                GroupBuyMerchantApi.submitApply(fields)
                // The following load clears the error and may replace the form with the server's
                // copy of what was just submitted.
                _notice.value = "资料已提交，请等待平台审核"
                // 重新拉取入驻信息以刷新状态
                load()
            } catch (e: Throwable) {
                if (handleExpired(e)) return@launch
                // The error is set before refreshBinding, and refreshBinding does not clear it.
                _error.value = gbMerchantErrorText(e)
                // 40302/40303 → 绑定状态可能已变，顺手刷新一次绑定态
                val code = (e as? ApiException)?.code
                if (code == 40302 || code == 40303) refreshBinding()
                AppLogger.w(TAG, "提交入驻资料失败: ${e.message}")
            } finally {
                // Runs on every path, including the early return on expiry.
                _submitting.value = false
            }
        }
    }

    /**
     * 提交前必填校验（仅基础非空/长度）
     * 返回空串 = 通过
     */
    private fun validate(f: GbMerchantApplyForm): String {
        // The first failing rule wins, and each check is a blank or length test only. For example,
        // companyName " A " trims to length 1 and fails. Formats are not checked here.
        if (f.subjectType == 0) return "请选择主体类型"
        if (f.companyName.trim().length < 2) return "主体名称需为 2-128 个字"
        // The code must be exactly 18 characters after trimming.
        if (f.creditCode.trim().length != 18) return "统一社会信用代码应为 18 位"
        if (f.legalName.trim().length < 2) return "请填写法人姓名"
        if (f.legalIdNo.trim().isEmpty()) return "请填写法人身份证号"
        if (f.licenseUrl.isBlank()) return "请上传营业执照"
        if (f.contactName.trim().length < 2) return "请填写联系人姓名"
        // Only a minimum length is checked, so any value of 11 or more characters passes.
        if (f.contactMobile.trim().length < 11) return "请填写联系人手机号"
        if (f.province.isBlank() || f.city.isBlank() || f.district.isBlank()) return "请填写所在省市区"
        if (f.address.trim().length < 5) return "详细地址需为 5-255 个字"
        if (f.bankName.trim().isEmpty()) return "请填写开户银行"
        if (f.accountName.trim().isEmpty()) return "请填写开户名"
        if (f.accountNo.trim().isEmpty()) return "请填写结算账号"
        if (f.mainCategoryId <= 0) return "请选择主营类目"
        return ""
    }

    /** apply 详情回填表单（便于重新提交编辑） */
    private fun fillForm(a: GroupBuyMerchantApplyDetail) {
        // An empty or non-numeric id becomes 0, which validate rejects, so the user must pick a
        // category again.
        val mainCat = a.mainCategoryId.toLongOrNull() ?: 0L
        // A fresh form is built from the detail. cityCode is not copied, so it takes the form
        // class's default value.
        _form.value = GbMerchantApplyForm(
            subjectType = a.subjectType,
            companyName = a.companyName,
            creditCode = a.creditCode,
            legalName = a.legalName,
            legalIdNo = a.legalIdNo,
            licenseUrl = a.licenseUrl,
            licenseExpireDate = a.licenseExpireDate,
            industryUrls = a.industryLicenseUrls,
            contactName = a.contactName,
            contactMobile = a.contactMobile,
            email = a.email,
            province = a.province,
            city = a.city,
            district = a.district,
            districtCode = a.districtCode,
            address = a.address,
            bankName = a.settlementBankName,
            branch = a.settlementBranch,
            accountName = a.settlementAccountName,
            accountNo = a.settlementAccountNo,
            mainCategoryId = mainCat
        )
    }

    /**
     * 统一处理登录态过期（会话过期异常或 401）
     * @return true 表示已处理（调用方应 return）
     */
    private fun handleExpired(e: Throwable): Boolean {
        // load, refreshBinding and submit use this check, but the upload methods do not. An
        // expired session during an upload therefore shows error text instead of setting expired.
        if (e is GroupBuyMerchantSessionExpiredException ||
            (e is ApiException && e.code == 401)
        ) {
            _expired.value = true
            return true
        }
        return false
    }
}
