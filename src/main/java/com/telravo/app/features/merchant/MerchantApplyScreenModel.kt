/*
 * Holds the state of the merchant application form for a Voyager screen. Every field edit goes
 * through update on one MutableStateFlow of ApplyFormState, and the loading, error, picker and
 * category flows sit beside it. load fetches an earlier application and fills only blank fields,
 * so what the user has typed wins over server data. A photo goes to the slot set by startPick:
 * onPhotosPicked writes a Pending placeholder first and the upload result later. canSubmit
 * recomputes the same gate that submit checks again, and submit maps failures into error and
 * needRealname.
 */
package com.telravo.app.features.merchant

import com.telravo.app.features.shop.components.ShopUploadImage
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.ShopApi
import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.api.model.ShopCategory
import com.telravo.app.api.model.ShopMerchantApplyDetail
import com.telravo.app.api.model.ShopMerchantApplyOwner
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.shop.components.shopUploadPickedImage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 证件号输入规整：强制大写 + 去掉所有空白字符，限制 18 位身份证号。
 * 与 [normalizeLicenseInput] 共用一套规则。
 */
fun normalizeIDCardInput(value: String): String =
    value.uppercase()
        .filterNot { it.isWhitespace() }
        .take(MerchantApplyScreenModel.ID_CARD_LEN)

/**
 * 营业执照统一社会信用代码输入规整：强制大写 + 去掉所有空白字符，限制 18 位。
 */
fun normalizeLicenseInput(value: String): String =
    value.uppercase()
        .filterNot { it.isWhitespace() }
        .take(MerchantApplyScreenModel.LICENSE_LEN)

/**
 * 用后端返回的资质照 URL 补齐尚未持有图片的字段；已有图片优先保留。
 */
internal fun ApplyPhotos.merged(
    idCardFront: String,
    idCardBack: String,
    licenseImage: String,
): ApplyPhotos = ApplyPhotos(
    this.idCardFront ?: idCardFront.imageOrNull(),
    this.idCardBack ?: idCardBack.imageOrNull(),
    this.licenseImage ?: licenseImage.imageOrNull(),
)

/**
 * A blank URL maps to null so the slot stays unset; any other URL becomes an already-uploaded Done
 * image.
 */
private fun String.imageOrNull(): ShopUploadImage? = takeIf { it.isNotBlank() }?.let { ShopUploadImage.Done(it) }

/**
 * 商家入驻中心 - 弹窗表单 ScreenModel。
 */
class MerchantApplyScreenModel(
    /** 店铺名初值 */
    initialShopName: String = ""
) : ScreenModel {

    /**
     * The top-level normalizers read ID_CARD_LEN and LICENSE_LEN from here, so changing them
     * changes both what can be typed and the exact length that canSubmitNow requires.
     */
    companion object {
        const val TAG = "MerchantApply"

        /** 上传目录 */
        const val UPLOAD_FOLDER = "shop-apply"

        // --- 校验上限 ---
        const val SHOP_NAME_MIN = 2
        /**
         * Caps typing in onShopNameChange and the trimmed initial name, and is the upper end of
         * the 2..30 range checked before submit.
         */
        const val SHOP_NAME_MAX = 30
        const val ID_CARD_NAME_MAX = 32
        const val COMPANY_NAME_MAX = 64
        const val COMPANY_ADDR_MAX = 120
        const val DESC_MAX = 200
        const val ID_CARD_LEN = 18
        const val LICENSE_LEN = 18
        /** 经营类目最多可选数量 */
        const val CATEGORY_MAX = 3
        /** 经营类目至少选 1 个 */
        const val CATEGORY_MIN = 1
    }

    // ---------------- 表单状态 ----------------

    private val _form = MutableStateFlow(
        ApplyFormState(shopName = initialShopName.trim().take(SHOP_NAME_MAX))
    )
    /**
     * Every write goes through update, which is atomic, so the upload coroutine, the submit
     * finally block and the UI handlers do not overwrite each other's fields.
     */
    val form: StateFlow<ApplyFormState> = _form.asStateFlow()

    // ---------------- 拉取 / 转场状态 ----------------

    /** 拉取历史申请中。 */
    private val _loading = MutableStateFlow(false)
    /**
     * Also acts as the re-entry guard for load.
     */
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 是否正在提交（取自表单状态）。 */
    val submitting: Flow<Boolean> = _form.map { it.submitting }

    /** 错误提示文案。 */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /** 提交被拒且需先完成实名认证时为 true。 */
    private val _needRealname = MutableStateFlow(false)
    /**
     * Set only when submit gets an ApiException with code 403; submit resets it when it starts,
     * and clearError resets it too.
     */
    val needRealname: StateFlow<Boolean> = _needRealname.asStateFlow()

    // ---------------- 表单字段变更（UI → ScreenModel） ----------------

    fun onShopNameChange(value: String) {
        _form.update { it.copy(shopName = value.take(SHOP_NAME_MAX)) }
        // Only the shop-name, merchant-type and agreement handlers clear the previous error; the
        // other field edits leave it showing.
        clearError()
    }
    fun onContactNameChange(value: String) =
        _form.update { it.copy(contactName = value.take(ID_CARD_NAME_MAX)) }
    /**
     * The phone is only cut to 20 characters; its characters are not filtered.
     */
    fun onContactPhoneChange(value: String) =
        _form.update { it.copy(contactPhone = value.take(20)) }
    fun onShopDescChange(value: String) = _form.update { it.copy(shopDesc = value.take(DESC_MAX)) }
    fun onMerchantTypeChange(type: Int) {
        // Values other than 1 or 2 are silently ignored, so 0 (unset) stays until applyDetail
        // fills it from the server.
        if (type != 1 && type != 2) return
        _form.update { it.copy(merchantType = type) }
        clearError()
    }
    fun onIDCardNameChange(value: String) = _form.update { it.copy(idCardName = value.take(ID_CARD_NAME_MAX)) }
    /**
     * Example: " 11010 1x" becomes "110101X" after uppercasing and removing whitespace.
     */
    fun onIDCardNoChange(value: String) =
        _form.update { it.copy(idCardNo = normalizeIDCardInput(value)) }
    fun onCompanyNameChange(value: String) = _form.update { it.copy(companyName = value.take(COMPANY_NAME_MAX)) }
    fun onLicenseNoChange(value: String) =
        _form.update { it.copy(licenseNo = normalizeLicenseInput(value)) }
    fun onCompanyAddressChange(value: String) = _form.update { it.copy(companyAddress = value.take(COMPANY_ADDR_MAX)) }
    fun onAgreeAgreementChange(value: Boolean) {
        _form.update { it.copy(agreeAgreement = value) }
        clearError()
    }

    /**
     * 经营类目多选切换：已选则取消，未选则追加；
     * 达到上限（[CATEGORY_MAX]）且要新增时拒绝，提示「最多选 3 个经营类目，请先取消一个」。
     * 取消总能成功（不会卡住已选项）。
     */
    fun onCategoryToggle(id: Long) {
        val cur = _form.value.categoryIds
        // Example with [4,7,9] selected: toggling 7 gives [4,9], while toggling 12 is refused with
        // the hint because size 3 >= CATEGORY_MAX.
        if (cur.contains(id)) {
            _form.update { it.copy(categoryIds = cur - id) }
            // Removing does not clear the hint; it clears only on the next successful add.
            return
        }
        if (cur.size >= CATEGORY_MAX) {
            _categoryHint.value = "最多选 $CATEGORY_MAX 个经营类目，请先取消一个"
            return
        }
        _form.update { it.copy(categoryIds = cur + id) }
        _categoryHint.value = ""
    }

    /** 经营类目选择提示（如达到上限）；空串表示无提示。 */
    private val _categoryHint = MutableStateFlow("")
    val categoryHint: StateFlow<String> = _categoryHint.asStateFlow()

    // ---------------- 相册选择 ----------------

    /** 记录「当前要点加号的是哪张图」，相册回调里据此写入。 */
    private var pickTarget: ApplyPhotoSlot? = null

    private val _pickerVisible = MutableStateFlow(false)
    val pickerVisible: StateFlow<Boolean> = _pickerVisible.asStateFlow()

    /**
     * Must run before onPhotosPicked, because the callback only knows the target slot through
     * pickTarget.
     */
    fun startPick(slot: ApplyPhotoSlot) {
        pickTarget = slot
        _pickerVisible.value = true
    }

    fun dismissPicker() {
        // Clearing the target means a callback that arrives after dismissal is dropped.
        _pickerVisible.value = false
        pickTarget = null
    }

    fun removePhoto(slot: ApplyPhotoSlot) {
        _form.update { it.copy(photos = it.photos.set(slot, null)) }
    }

    /**
     * 相册回调：取第一张图，上传到当前落点；没有落点时丢弃。
     */
    fun onPhotosPicked(photos: List<PhotoItem>) {
        // The target is read before dismissPicker because dismissPicker sets pickTarget to null.
        val target = pickTarget
        dismissPicker()
        // Only the first picked photo is used; an empty list returns after the picker is already
        // closed.
        val photo = photos.firstOrNull() ?: return
        val slot = target ?: run {
            AppLogger.d(TAG) { "相册回调到了但没有落点，丢弃这张图" }
            return
        }
        upload(slot, photo)
    }

    /**
     * 图片上传：先写 Pending 占位，再走 shopUploadPickedImage，结果写回对应落点；
     * 上传失败时给出错误提示。
     */
    private fun upload(slot: ApplyPhotoSlot, photo: PhotoItem) {
        // The placeholder is written at once, before the coroutine starts, so the slot is never
        // left empty while the upload runs.
        _form.update { it.copy(photos = it.photos.set(slot, ShopUploadImage.Pending(photo.id))) }
        screenModelScope.launch {
            val image = shopUploadPickedImage(photo, UPLOAD_FOLDER, slot.filePrefix)
            // update reads the latest state, so fields edited during the upload are kept and only
            // this slot is replaced by Done or Failed.
            _form.update { it.copy(photos = it.photos.set(slot, image)) }
            if (image is ShopUploadImage.Failed) {
                // The Failed image stays in its slot, and the message is shown as well.
                _error.value = "图片上传失败：${image.error}"
            }
        }
    }

    // ---------------- 拉取历史申请 ----------------

    /**
     * 首进拉取历史申请并回显；拿到 null 时保持全新表单。
     */
    fun load() {
        // The flag is set synchronously before launch, so a second call made while the fetch is
        // running returns here.
        if (_loading.value) return
        _loading.value = true
        screenModelScope.launch {
            try {
                // null means there is no earlier application, and the form is left untouched.
                val detail = ShopMerchantApi.getMineApply()
                if (detail != null) {
                    applyDetail(detail)
                }
            } catch (e: Exception) {
                // Any failure is only logged; the user can still fill in the form from scratch.
                AppLogger.d(TAG) { "申请回显失败（不影响填写）: ${e.message}" }
            } finally {
                _loading.value = false
            }
        }
    }

    // ---------------- 经营类目加载 ----------------

    /** 经营类目加载中标记（拉 getCategories 时为 true）。 */
    private val _categoriesLoading = MutableStateFlow(false)
    val categoriesLoading: StateFlow<Boolean> = _categoriesLoading.asStateFlow()

    /** 拉取经营类目定义；失败只记日志。 */
    fun loadCategories() {
        if (_categoriesLoading.value) return
        _categoriesLoading.value = true
        screenModelScope.launch {
            try {
                // Replaces the whole list on success; on failure the previous list is kept.
                _categories.value = ShopApi.getCategories().list
            } catch (e: Exception) {
                AppLogger.d(TAG) { "经营类目加载失败: ${e.message}" }
            } finally {
                _categoriesLoading.value = false
            }
        }
    }

    /** 重试：复位加载标记后重新拉定义。 */
    fun retryCategories() {
        // Clearing the flag lets loadCategories pass its guard even if an earlier request is still
        // marked as running.
        _categoriesLoading.value = false
        loadCategories()
    }

    /** 经营类目定义列表。 */
    private val _categories = MutableStateFlow<List<ShopCategory>>(emptyList())
    val categories: StateFlow<List<ShopCategory>> = _categories.asStateFlow()

    /**
     * Fills only blank or unset fields, in this order: current value, then the server detail, then
     * the real-name prefill (for ID name, number and card photos). Example: cur.idCardName "" and
     * detail.idCardName "" with rp.realName "A" gives "A". Server values skip the length caps and
     * normalizers used by the on*Change handlers.
     */
    private fun applyDetail(detail: ShopMerchantApplyDetail) {
        // Owner and reject reason are overwritten every time, unlike the form fields.
        _owner.value = detail.owner
        _rejectReason.value = detail.rejectReason
        val rp = detail.realnamePrefill
        _form.update { cur ->
            cur.copy(
                shopName = cur.shopName.ifBlank { detail.shopName },
                contactName = cur.contactName.ifBlank { detail.contactName },
                contactPhone = cur.contactPhone.ifBlank { detail.contactPhone },
                shopDesc = cur.shopDesc.ifBlank { detail.shopDesc },
                merchantType = if (cur.merchantType == 0) detail.merchantType else cur.merchantType,
                idCardName = cur.idCardName.ifBlank { detail.idCardName.ifBlank { rp?.realName ?: "" } },
                idCardNo = cur.idCardNo.ifBlank { detail.idCardNo.ifBlank { rp?.idCardNo ?: "" } },
                companyName = cur.companyName.ifBlank { detail.companyName },
                licenseNo = cur.licenseNo.ifBlank { detail.licenseNo },
                companyAddress = cur.companyAddress.ifBlank { detail.companyAddress },
                // 回显类目：用户已选则保留已选，否则用服务端已存值。
                categoryIds = cur.categoryIds.takeIf { it.isNotEmpty() } ?: detail.categoryIds,
                photos = cur.photos.merged(
                    detail.idCardFront.ifBlank { rp?.idCardFront ?: "" },
                    detail.idCardBack.ifBlank { rp?.idCardBack ?: "" },
                    detail.licenseImage
                )
            )
        }
    }


    /**
     * Written only by applyDetail; it stays null until an earlier application has been loaded.
     */
    private val _owner = MutableStateFlow<ShopMerchantApplyOwner?>(null)
    val owner: StateFlow<ShopMerchantApplyOwner?> = _owner.asStateFlow()

    /** 驳回原因 */
    private val _rejectReason = MutableStateFlow("")
    val rejectReason: StateFlow<String> = _rejectReason.asStateFlow()

    // ---------------- 校验 + 提交 ----------------

    /**
     * 提交前校验：协议、店铺名、商家类型、证件、证照图片，以及 1~3 个有效经营类目。
     */
    private fun canSubmitNow(s: ApplyFormState, cats: List<ShopCategory>): Boolean {
        // Blocks a second submit while a request is in flight.
        if (s.submitting) return false
        // 协议未勾选不可提交。
        if (!s.agreeAgreement) return false
        // Measured after trimming: " A " has length 1 and fails, while "AB" passes.
        if (s.shopName.trim().length !in SHOP_NAME_MIN..SHOP_NAME_MAX) return false
        if (s.merchantType != 1 && s.merchantType != 2) return false
        if (s.idCardName.isBlank()) return false
        // Must be an exact match; the normalizer only caps the length, so shorter numbers are
        // rejected here.
        if (s.idCardNo.length != ID_CARD_LEN) return false
        // 商家类型 1 还需企业名称与营业执照号
        if (s.merchantType == 1) {
            // The company name and licence number are required only for type 1, and the company
            // name needs at least 2 characters after trimming.
            if (s.companyName.trim().length < 2) return false
            if (s.licenseNo.length != LICENSE_LEN) return false
        }
        // Both photo checks cover only activePhotoSlots, so slots outside that set never block
        // submission.
        if (s.photos.hasUnsettled(s.activePhotoSlots)) return false
        if (!s.activePhotoSlots.all { s.photos.isReady(it) }) return false
        // Example: with [4,7] selected and only 4 in the definitions, the effective list is [4];
        // its size of 1 passes.
        return effectiveCategoryIds(s, cats).size in CATEGORY_MIN..CATEGORY_MAX
    }
    /** 提交成功后置 true。 */
    private val _submitted = MutableStateFlow(false)
    val submitted: StateFlow<Boolean> = _submitted.asStateFlow()

    /** 可提交性（表单或类目定义变化时重算）。 */
    val canSubmit: Flow<Boolean> = combine(_form, _categories) { s, c ->
        canSubmitNow(s, c)
    }

    /**
     * 已选类目与当前定义列表的交集（按 id 过滤）；定义为空时原样返回已选。
     */
    private fun effectiveCategoryIds(s: ApplyFormState, cats: List<ShopCategory>): List<Long> {
        // With no definitions (not loaded yet, or the load failed), the raw selection is counted
        // and sent as it is.
        if (cats.isEmpty()) return s.categoryIds
        // The set gives constant-time lookups while filtering.
        val valid = cats.mapTo(HashSet()) { it.id }
        return s.categoryIds.filter { it in valid }
    }

    /** 校验通过后提交入驻申请。 */
    fun submit() {
        val s = _form.value
        val cats = _categories.value
        // The gate is checked again on a snapshot, so a call from a stale enabled button still
        // does nothing.
        if (!canSubmitNow(s, cats)) return
        // submitting is set before launch, so a second call fails the check in canSubmitNow.
        _form.update { it.copy(submitting = true) }
        _error.value = ""
        _needRealname.value = false

        screenModelScope.launch {
            try {
                // Sends the snapshot taken before launch, so edits made during the request are not
                // included; the categories, however, are read again at send time.
                ShopMerchantApi.apply(
                    shopName = s.shopName.trim(),
                    contactName = s.contactName.trim(),
                    contactPhone = s.contactPhone.trim(),
                    shopDesc = s.shopDesc.trim(),
                    licenseImage = s.photos.url(ApplyPhotoSlot.LICENSE),
                    merchantType = s.merchantType,
                    idCardName = s.idCardName.trim(),
                    idCardNo = s.idCardNo,
                    idCardFront = s.photos.url(ApplyPhotoSlot.ID_CARD_FRONT),
                    idCardBack = s.photos.url(ApplyPhotoSlot.ID_CARD_BACK),
                    companyName = s.companyName.trim(),
                    licenseNo = s.licenseNo,
                    companyAddress = s.companyAddress.trim(),
                    // 仅带当前定义列表里存在的类目 id。
                    categoryIds = effectiveCategoryIds(s, _categories.value),
                    // 提交前须同意《商家入驻协议》，由 canSubmitNow 闸门保证已勾选。
                    agreeAgreement = s.agreeAgreement
                )
                // 提交成功 → 刷新商家身份，并通知父页。
                MerchantIdentityManager.refreshAsync()
                // Stays true after success; nothing in this class resets it.
                _submitted.value = true
            } catch (e: ApiException) {
                // The server's message is shown as it is.
                _error.value = e.serverMessage
                // 服务端 403 → 需先完成实名认证
                _needRealname.value = e.code == 403
            } catch (e: Exception) {
                // Failures that are not an ApiException get a generic message and leave
                // needRealname false.
                _error.value = "网络异常，请稍后重试"
                AppLogger.d(TAG) { "提交入驻申请失败: ${e.message}" }
            } finally {
                // Runs on success and on failure, opening the gate again.
                _form.update { it.copy(submitting = false) }
            }
        }
    }

    // ---------------- 工具 ----------------

    private fun clearError() {
        // Called by three of the field handlers, so the user's next edit there hides a stale
        // submit error.
        _error.value = ""
        _needRealname.value = false
    }
}
