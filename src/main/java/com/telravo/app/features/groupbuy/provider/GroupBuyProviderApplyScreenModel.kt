/*
 * Holds the state and actions behind a service-provider onboarding form. Each field lives in a
 * private MutableStateFlow and is exposed read-only. The init block calls load, which fetches the
 * saved application and the account profile and copies them into the fields. Setters filter text
 * as it is typed. pickLicense or pickIndustry sets a picker target that onPhotosPicked reads and
 * clears before uploading images. submit checks the fields in a fixed order, sends them, then
 * calls load again. Failures in load, upload, submit and bindApp go through handleExpired, which
 * raises the expired flag when the session is lost and otherwise lets the caller show error text.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.GroupBuyProviderSessionExpiredException
import com.telravo.app.api.model.GroupBuyProviderApplyData
import com.telravo.app.api.model.GroupBuyProviderMe
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 服务商入驻 ScreenModel。
 */
class GroupBuyProviderApplyScreenModel : ScreenModel {
    companion object {
        /**
         * Used only as a prefix in debug-only println output.
         */
        private const val TAG = "GroupBuyProviderApply"
    }

    /**
     * Starts as true because init calls load at once, so the screen shows loading before the first
     * fetch returns.
     */
    private val _loading = MutableStateFlow(true)
    val loading = _loading.asStateFlow()
    private val _data = MutableStateFlow<GroupBuyProviderApplyData?>(null)
    val data = _data.asStateFlow()
    private val _me = MutableStateFlow<GroupBuyProviderMe?>(null)
    val me = _me.asStateFlow()
    /**
     * Holds a single message, and an empty string means no error; load, uploads and submit clear
     * it before they start work.
     */
    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()
    private val _submitting = MutableStateFlow(false)
    val submitting = _submitting.asStateFlow()
    private val _uploading = MutableStateFlow(false)
    val uploading = _uploading.asStateFlow()

    /** 主体类型（默认 1） */
    private val _providerType = MutableStateFlow(1)
    val providerType = _providerType.asStateFlow()
    private val _companyName = MutableStateFlow("")
    val companyName = _companyName.asStateFlow()
    private val _creditCode = MutableStateFlow("")
    val creditCode = _creditCode.asStateFlow()
    private val _legalName = MutableStateFlow("")
    val legalName = _legalName.asStateFlow()
    /** 法人身份证号——仅用于提交，不回填 */
    private val _legalIdNo = MutableStateFlow("")
    val legalIdNo = _legalIdNo.asStateFlow()
    private val _licenseUrl = MutableStateFlow("")
    val licenseUrl = _licenseUrl.asStateFlow()
    private val _licenseExpireDate = MutableStateFlow("")
    val licenseExpireDate = _licenseExpireDate.asStateFlow()
    /**
     * Uploads append to this list, and clearIndustry is the only way to empty it.
     */
    private val _industryUrls = MutableStateFlow<List<String>>(emptyList())
    val industryUrls = _industryUrls.asStateFlow()
    private val _contactName = MutableStateFlow("")
    val contactName = _contactName.asStateFlow()
    private val _contactMobile = MutableStateFlow("")
    val contactMobile = _contactMobile.asStateFlow()
    private val _email = MutableStateFlow("")
    val email = _email.asStateFlow()
    private val _address = MutableStateFlow("")
    val address = _address.asStateFlow()
    private val _bankName = MutableStateFlow("")
    val bankName = _bankName.asStateFlow()
    private val _branch = MutableStateFlow("")
    val branch = _branch.asStateFlow()
    private val _accountName = MutableStateFlow("")
    val accountName = _accountName.asStateFlow()
    /** 结算账号——仅提交，不回填 */
    private val _accountNo = MutableStateFlow("")
    val accountNo = _accountNo.asStateFlow()
    /**
     * Only the code is submitted and required by submit; the name is for display, built either by
     * fillForm or from the picker's displayName.
     */
    private val _formRegionCode = MutableStateFlow("")
    val formRegionCode = _formRegionCode.asStateFlow()
    private val _formRegionName = MutableStateFlow("")
    val formRegionName = _formRegionName.asStateFlow()
    /** 平台协议同意——提交成功后重置 */
    private val _agreed = MutableStateFlow(false)
    val agreed = _agreed.asStateFlow()

    // 验证码绑定
    private val _bindSending = MutableStateFlow(false)
    val bindSending = _bindSending.asStateFlow()
    /**
     * Seconds left before another code may be requested; sendBindCode refuses while this is above
     * 0.
     */
    private val _bindCountdown = MutableStateFlow(0)
    val bindCountdown = _bindCountdown.asStateFlow()
    private val _bindError = MutableStateFlow("")
    val bindError = _bindError.asStateFlow()

    /** 相册选图目标：license / industry */
    private val _pickerTarget = MutableStateFlow<String?>(null)
    /**
     * Holds "license", "industry" or null; null means no picker is open.
     */
    val pickerTarget = _pickerTarget.asStateFlow()
    /** 登录态失效→离台 */
    private val _expired = MutableStateFlow(false)
    /**
     * Set to true only by handleExpired or logout and never reset in this class.
     */
    val expired = _expired.asStateFlow()
    /** 跳工作台 */
    private val _goWorkbench = MutableStateFlow(false)
    val goWorkbench = _goWorkbench.asStateFlow()

    /**
     * Kept so a new countdown cancels the old one instead of two loops writing bindCountdown at
     * once.
     */
    private var bindCountdownJob: Job? = null

    init {
        load()
    }

    /**
     * A failure in getApply goes to the catch block and leaves data and me as they were. A failure
     * in getMe only yields null. Both values are published together after both calls finish.
     */
    fun load() {
        _loading.value = true; _error.value = ""
        screenModelScope.launch {
            try {
                val d = GroupBuyProviderApi.getApply()
                // 基础信息获取失败不影响主流程
                val m = runCatching { GroupBuyProviderApi.getMe() }.getOrNull()
                _data.value = d; _me.value = m
                // A null response leaves whatever the user has already typed untouched.
                d?.let { fillForm(it) }
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 加载入驻资料失败: ${e.message}")
                }
            } finally {
                // Runs on success, error or cancellation, so the loading indicator never stays
                // stuck.
                _loading.value = false
            }
        }
    }

    /** 用后台返回的申请资料回填表单 */
    private fun fillForm(data: GroupBuyProviderApplyData) {
        // Without an apply record this returns before the region block, so the region fields stay
        // as they are as well.
        val a = data.apply ?: return
        // A stored 0 is read as unset, e.g. 0 becomes 1 while 2 stays 2.
        _providerType.value = a.providerType.takeIf { it != 0 } ?: 1
        _companyName.value = a.companyName
        _creditCode.value = a.creditCode
        _legalName.value = a.legalName
        _licenseUrl.value = a.licenseUrl
        _licenseExpireDate.value = a.licenseExpireDate
        _industryUrls.value = a.industryLicenseUrls
        _contactName.value = a.contactName
        _contactMobile.value = a.contactMobile
        _email.value = a.email
        _address.value = a.address
        _bankName.value = a.settlementBankName
        _branch.value = a.settlementBranch
        _accountName.value = a.settlementAccountName
        data.region?.let {
            _formRegionCode.value = it.regionCode
            // Blank parts are dropped, e.g. province "A", city "" and district "C" give "A C".
            _formRegionName.value =
                listOf(it.province, it.city, it.district).filter { s -> s.isNotBlank() }.joinToString(" ")
        }
        // legalIdNo/accountNo 不回填，需用户重新输入
    }

    // ===== 字段输入（过滤与长度上限）=====

    fun onCompanyNameChange(v: String) { _companyName.value = v.take(128) }
    /**
     * Upper-casing comes before filtering so lowercase letters survive, e.g. "91a-b c" becomes
     * "91ABC"; only ASCII A–Z and digits are kept.
     */
    fun onCreditCodeChange(v: String) {
        _creditCode.value = v.uppercase().filter { it.isDigit() || it in 'A'..'Z' }.take(18)
    }

    fun onLegalNameChange(v: String) { _legalName.value = v.take(32) }
    /**
     * X is accepted in any position, not just the last, e.g. "12x4" becomes "12X4".
     */
    fun onLegalIdNoChange(v: String) {
        _legalIdNo.value = v.uppercase().filter { it.isDigit() || it == 'X' }.take(18)
    }

    /**
     * Keeps at most 10 digits or hyphens; neither this nor submit checks the date format.
     */
    fun onLicenseExpireChange(v: String) {
        _licenseExpireDate.value = v.filter { it.isDigit() || it == '-' }.take(10)
    }

    fun onContactNameChange(v: String) { _contactName.value = v.take(32) }
    /**
     * "138-0013 8000" becomes "13800138000"; submit then demands exactly 11 digits.
     */
    fun onContactMobileChange(v: String) { _contactMobile.value = v.filter { it.isDigit() }.take(11) }
    fun onEmailChange(v: String) { _email.value = v.take(128) }
    fun onAddressChange(v: String) { _address.value = v.take(255) }
    fun onBankNameChange(v: String) { _bankName.value = v.take(128) }
    fun onBranchChange(v: String) { _branch.value = v.take(128) }
    fun onAccountNameChange(v: String) { _accountName.value = v.take(128) }
    fun onAccountNoChange(v: String) { _accountNo.value = v.filter { it.isDigit() }.take(32) }

    /**
     * Stores any Int as given.
     */
    fun setProviderType(t: Int) { _providerType.value = t }
    fun setAgreed(v: Boolean) { _agreed.value = v }
    fun setRegion(picked: GbPickedRegion) {
        _formRegionCode.value = picked.code
        _formRegionName.value = picked.displayName
    }

    fun clearIndustry() { _industryUrls.value = emptyList() }

    // ===== 证照上传 =====

    fun pickLicense() { if (!_uploading.value) _pickerTarget.value = "license" }
    fun pickIndustry() { if (!_uploading.value) _pickerTarget.value = "industry" }
    fun cancelPicker() { _pickerTarget.value = null }

    /** PhotoPicker 回调：按 target 上传营业执照(1 张)或行业资质（追加多张） */
    fun onPhotosPicked(photos: List<PhotoItem>) {
        // The target is read and cleared first, so the picker closes even when nothing ends up
        // being uploaded.
        val target = _pickerTarget.value
        _pickerTarget.value = null
        val images = photos.filter { it.mediaType == MediaType.IMAGE }
        // Returns before uploading is set when no target exists or every picked item is a
        // non-image.
        if (target.isNullOrBlank() || images.isEmpty()) return
        _uploading.value = true; _error.value = ""
        screenModelScope.launch {
            try {
                if (target == "license") {
                    // Only the first image is used, and a success replaces any earlier license
                    // URL.
                    val p = images.first()
                    val bytes = PhotoBytesLoader.loadBytes(p.id)
                    // return@launch still runs the finally block, so uploading is cleared.
                    if (bytes == null || bytes.isEmpty()) { _error.value = "读取图片失败，请换一张"; return@launch }
                    // The name is unique per millisecond and always ends in .jpg, whatever the
                    // bytes are.
                    when (val r = OssUploader.uploadImage(bytes, "gb_provider_license_${currentTimeMillis()}.jpg")) {
                        is OssUploadResult.Success -> _licenseUrl.value = r.url
                        is OssUploadResult.Failure -> _error.value = "上传失败：${r.message}"
                    }
                } else {
                    // Works on a copy so earlier uploads are kept and the flow changes once. E.g.
                    // with 2 stored, 3 picked and the second upload failing, next holds 3 and the
                    // loop stops with an error.
                    val next = _industryUrls.value.toMutableList()
                    // Caps each pick at 9 images but not the total, so repeated picks can pass 9.
                    for (p in images.take(9)) {
                        val bytes = PhotoBytesLoader.loadBytes(p.id)
                        // Unreadable images here are skipped silently, unlike the license path,
                        // which reports them.
                        if (bytes == null || bytes.isEmpty()) continue
                        when (val r = OssUploader.uploadImage(bytes, "gb_provider_industry_${currentTimeMillis()}.jpg")) {
                            is OssUploadResult.Success -> next.add(r.url)
                            is OssUploadResult.Failure -> { _error.value = "上传失败：${r.message}"; break }
                        }
                    }
                    // Reached after a Failure break, so partial successes are kept; a thrown
                    // exception jumps to catch and skips this line.
                    _industryUrls.value = next
                }
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 上传资质失败: ${e.message}")
                }
            } finally {
                _uploading.value = false
            }
        }
    }

    // ===== 提交入驻 =====

    fun submit() {
        // Each check sets one message and stops, so the user sees only the first failing rule in
        // this order.
        if (_submitting.value) return
        if (!_agreed.value) { _error.value = "请先阅读并同意《星禾团购服务商合作协议》"; return }
        if (_companyName.value.trim().length < 2) { _error.value = "请填写主体名称"; return }
        // Checks length only; onCreditCodeChange already limits the characters.
        if (_creditCode.value.length != 18) { _error.value = "统一社会信用代码应为 18 位"; return }
        if (_legalName.value.trim().length < 2) { _error.value = "请填写法人/经营者姓名"; return }
        if (_licenseUrl.value.isBlank()) { _error.value = "请先上传营业执照"; return }
        if (_contactName.value.trim().length < 2) { _error.value = "请填写联系人姓名"; return }
        if (_contactMobile.value.length != 11) { _error.value = "联系人手机号格式不正确"; return }
        if (_address.value.trim().length < 5) { _error.value = "详细地址至少 5 个字"; return }
        if (_bankName.value.trim().length < 2) { _error.value = "请填写开户银行"; return }
        if (_accountName.value.trim().length < 2) { _error.value = "请填写开户名"; return }
        if (_formRegionCode.value.isBlank()) { _error.value = "请选择服务区县"; return }

        // Setting this before the launch makes a second tap return at the first guard.
        _submitting.value = true; _error.value = ""
        screenModelScope.launch {
            try {
                // legal_id_no, account_no, email, branch and the expiry date are sent without
                // checks and may be empty.
                GroupBuyProviderApi.submitApply(mapOf(
                    "provider_type" to _providerType.value,
                    "company_name" to _companyName.value.trim(),
                    "credit_code" to _creditCode.value,
                    "legal_name" to _legalName.value.trim(),
                    "legal_id_no" to _legalIdNo.value,
                    "license_url" to _licenseUrl.value,
                    "license_expire_date" to _licenseExpireDate.value,
                    "industry_license_urls" to _industryUrls.value,
                    "contact_name" to _contactName.value.trim(),
                    "contact_mobile" to _contactMobile.value,
                    "email" to _email.value.trim(),
                    "region_code" to _formRegionCode.value,
                    "address" to _address.value.trim(),
                    "settlement_bank_name" to _bankName.value.trim(),
                    "settlement_branch" to _branch.value.trim(),
                    "settlement_account_name" to _accountName.value.trim(),
                    "settlement_account_no" to _accountNo.value,
                    "agree_agreement" to true,
                ))
                // Reset only on success; after a failure the agreement stays checked.
                _agreed.value = false
                // fillForm overwrites the fields with server values but never touches legalIdNo or
                // accountNo, so those keep what was typed.
                load()   // 回读最新状态
            } catch (e: Throwable) {
                if (!handleExpired(e)) {
                    _error.value = gbMerchantErrorText(e)
                    if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 提交入驻资料失败: ${e.message}")
                }
            } finally {
                // load runs in its own coroutine, so submitting is false again while the reload is
                // still in flight.
                _submitting.value = false
            }
        }
    }

    /**
     * A one-way flag that nothing here resets.
     */
    fun openWorkbench() { _goWorkbench.value = true }

    /**
     * expired is set only after the logout call returns normally.
     */
    fun logout() {
        screenModelScope.launch {
            GroupBuyProviderApi.logout()
            _expired.value = true   // 复用离台通道
        }
    }

    // ===== 验证码绑定 =====

    fun sendBindCode(mobile: String) {
        // Prevents a resend while a send is in progress or the countdown is running.
        if (_bindSending.value || _bindCountdown.value > 0) return
        // Only the length is checked here, not whether the text is all digits.
        if (mobile.length != 11) { _bindError.value = "请输入 11 位手机号"; return }
        _bindSending.value = true; _bindError.value = ""
        screenModelScope.launch {
            try {
                GroupBuyProviderApi.sendCode(mobile, "bind")
                startBindCountdown()
            } catch (e: ApiException) {
                _bindError.value = gbMerchantErrorText(e)
                // A 429 also starts the countdown so the user waits before the next try.
                if (e.code == 429) startBindCountdown()
            } catch (e: Exception) {
                // Neither catch block calls handleExpired, so a 401 here shows error text instead
                // of raising expired.
                _bindError.value = gbMerchantErrorText(e)
            } finally {
                _bindSending.value = false
            }
        }
    }

    fun bindApp(mobile: String, code: String) {
        // Does not set bindSending itself; it only waits out a code send that is in flight.
        if (_bindSending.value) return
        _bindError.value = ""
        screenModelScope.launch {
            try {
                val bind = GroupBuyProviderApi.bindApp(mobile, code)
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE2 [$TAG] 星禾账号绑定成功: user=${bind.userNo}, nickname=${bind.nickname}")
                }
                // Refreshes the profile so the bound account appears; if this fetch throws, an
                // error shows even though the bind call returned.
                _me.value = GroupBuyProviderApi.getMe()
            } catch (e: Throwable) {
                // A lost session ends here without setting a bind error.
                if (handleExpired(e)) return@launch
                _bindError.value = gbMerchantErrorText(e)
            }
        }
    }

    private fun startBindCountdown() {
        bindCountdownJob?.cancel()
        bindCountdownJob = screenModelScope.launch {
            // Emits 61 values from 60 down to 0 with 60 one-second waits, and no wait after 0 is
            // published.
            for (i in 60 downTo 0) {
                _bindCountdown.value = i
                if (i > 0) delay(1_000)
            }
        }
    }

    /** 401/会话失效→离台标志 true */
    private fun handleExpired(e: Throwable): Boolean {
        // Both the dedicated exception and an ApiException with code 401 count, and the true
        // result tells callers to skip their own error text.
        val expired = e is GroupBuyProviderSessionExpiredException || (e is ApiException && e.code == 401)
        if (expired) _expired.value = true
        return expired
    }
}
