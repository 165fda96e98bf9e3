/*
 * Holds the state of a merchant's shop settings screen: the shop logo, description and contact
 * phone. Creating the model loads the merchant profile into an editable draft, which also keeps
 * the loaded values as its baseline. A picked logo photo is uploaded first, and its returned URL
 * goes into the draft. Save then submits the flagged draft fields together and moves the baseline
 * forward. logoUploadToken links the upload, clear and save paths, and save is refused while a
 * logo upload is running.
 */
package com.telravo.app.features.merchant.shop

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MerchantApi
import com.telravo.app.api.model.MerchantMe
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.merchant.merchantCall
import com.telravo.app.features.shop.components.ShopUploadImage
import com.telravo.app.features.shop.components.shopUploadPickedImage

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家店铺设置页的状态持有者：店铺 Logo、店铺简介、联系电话。
 * Logo 先上传，再把返回 URL 写入草稿，由保存统一提交到商家资料。
 */
class MerchantShopSettingScreenModel : ScreenModel {

    /**
     * Also works as a re-entry guard, so load() ignores calls while a load is already running.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _me = MutableStateFlow<MerchantMe?>(null)
    val me: StateFlow<MerchantMe?> = _me.asStateFlow()

    /**
     * An empty string means there is no load error; save and logo failures have their own flows.
     */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _sessionExpired = MutableStateFlow(false)
    val sessionExpired: StateFlow<Boolean> = _sessionExpired.asStateFlow()

    /**
     * Holds both the editable values and the base values they are compared against.
     */
    private val _draft = MutableStateFlow(MerchantShopDraft())
    val draft: StateFlow<MerchantShopDraft> = _draft.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _saveError = MutableStateFlow("")
    val saveError: StateFlow<String> = _saveError.asStateFlow()

    private val _toast = MutableStateFlow("")
    val toast: StateFlow<String> = _toast.asStateFlow()

    private val _pickerVisible = MutableStateFlow(false)
    val pickerVisible: StateFlow<Boolean> = _pickerVisible.asStateFlow()

    private val _logoUploading = MutableStateFlow(false)
    val logoUploading: StateFlow<Boolean> = _logoUploading.asStateFlow()

    private val _logoError = MutableStateFlow("")
    val logoError: StateFlow<String> = _logoError.asStateFlow()

    /** 递增 token：清空或重新选图后丢弃旧上传结果，防止旧图覆盖新 Logo。 */
    private var logoUploadToken: Int = 0

    /**
     * Fetching starts as soon as the model is constructed.
     */
    init {
        load()
    }

    /**
     * 加载当前商家和资料。加载中重复触发直接忽略。
     */
    fun load() {
        if (_loading.value) return
        _loading.value = true
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = "加载店铺设置",
                    onError = { _error.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    MerchantApi.getMe()
                }
                // A null result is treated as failure. The fallback message is used only when the
                // error callback left no text and the session has not expired, so the screen
                // always explains a failed load.
                if (result == null) {
                    if (_error.value.isBlank() && !_sessionExpired.value) {
                        _error.value = "店铺信息读取失败，请重试"
                    }
                } else {
                    _me.value = result
                    _error.value = ""
                    // A successful load replaces the whole draft, which discards unsaved edits,
                    // and clears stale save and logo errors.
                    _draft.value = draftOf(result)
                    _saveError.value = ""
                    _logoError.value = ""
                }
            } finally {
                // Runs even if the call throws, so loading is reset and a later load() can
                // proceed.
                _loading.value = false
                if (AppConfig.App.debug) {
                    println("🟢 [$TAG] 店铺设置加载完成")
                }
            }
        }
    }

    /** 店铺简介输入，最多 255 字符。 */
    fun setDesc(value: String) {
        // Over-long input is cut, not rejected: a 300-character paste keeps its first 255
        // characters. Any edit clears the previous save error.
        _draft.value = _draft.value.copy(desc = value.take(255))
        _saveError.value = ""
    }

    /** 联系电话输入，最多 32 字符。 */
    fun setPhone(value: String) {
        _draft.value = _draft.value.copy(phone = value.take(32))
        _saveError.value = ""
    }

    /** 清空 Logo。 */
    fun clearLogo() {
        // Bumping the token makes an in-flight upload drop its result. If an upload holding token
        // 3 is running, clearing sets the token to 4, and the late result is ignored.
        logoUploadToken++
        _logoUploading.value = false
        _draft.value = _draft.value.copy(logo = "")
        _logoError.value = ""
        _saveError.value = ""
    }

    /** 打开照片选择弹层。 */
    fun openLogoPicker() {
        _pickerVisible.value = true
    }

    /** 关闭照片选择弹层。 */
    fun dismissPicker() {
        _pickerVisible.value = false
    }

    /**
     * 取选中的第一张照片上传，拿到 URL 后填回草稿 logo，由“保存”统一提交。
     */
    fun onLogoPicked(photos: List<PhotoItem>) {
        _pickerVisible.value = false
        // An empty selection only closes the picker.
        val first = photos.firstOrNull() ?: return
        // Each pick gets a new token. If photo A holds 1 and photo B holds 2, a late result for A
        // fails the check and is dropped, and logoUploading stays true until B finishes.
        val token = ++logoUploadToken
        _logoUploading.value = true
        _logoError.value = ""
        screenModelScope.launch {
            val result = shopUploadPickedImage(
                photo = first,
                folder = LOGO_FOLDER,
                namePrefix = "shop_logo",
            )
            if (token != logoUploadToken) return@launch
            _logoUploading.value = false
            // Any other result variant leaves the draft logo and the error unchanged.
            when (result) {
                is ShopUploadImage.Done -> {
                    _draft.value = _draft.value.copy(logo = result.url)
                    _saveError.value = ""
                }
                is ShopUploadImage.Failed -> _logoError.value = result.error
                else -> Unit
            }
        }
    }

    /**
     * 保存店铺资料。没有变化时不发请求；Logo 仍在上传时只提示稍等。
     */
    fun save() {
        if (_saving.value) return
        // A snapshot is taken so edits made during the request change neither what is sent nor
        // what becomes the new baseline.
        val draftSnapshot = _draft.value
        if (!draftSnapshot.hasChanges) return
        // Saving now would send the logo value the draft held before the upload finished.
        if (_logoUploading.value) {
            _toast.value = "Logo 还在上传中，请稍等一下"
            return
        }
        _saving.value = true
        _saveError.value = ""
        screenModelScope.launch {
            try {
                val result = merchantCall(
                    what = "保存店铺资料",
                    onError = { _saveError.value = it },
                    onExpired = { _sessionExpired.value = true },
                ) {
                    // Fields not flagged dirty are sent as null.
                    MerchantApi.updateShopProfile(
                        shopDesc = draftSnapshot.desc.takeIf { draftSnapshot.descDirty },
                        contactPhone = draftSnapshot.phone.takeIf { draftSnapshot.phoneDirty },
                        shopLogo = if (draftSnapshot.logoDirty) draftSnapshot.logo else null,
                    )
                }
                if (result != null) {
                    // Only the base values of submitted fields move to the snapshot. Current
                    // editable values are kept, so typing during the save still counts as a change
                    // afterwards.
                    _draft.value = _draft.value.copy(
                        baseDesc = if (draftSnapshot.descDirty) draftSnapshot.desc else _draft.value.baseDesc,
                        basePhone = if (draftSnapshot.phoneDirty) draftSnapshot.phone else _draft.value.basePhone,
                        baseLogo = if (draftSnapshot.logoDirty) draftSnapshot.logo else _draft.value.baseLogo,
                    )
                    // The cached profile is patched locally instead of being reloaded. If it is
                    // still null, it stays null.
                    _me.value = _me.value?.withDraft(draftSnapshot)
                    _toast.value = result.message
                }
            } finally {
                _saving.value = false
            }
        }
    }

    /** 消费 toast 提示。 */
    fun consumeToast() {
        // Resetting to empty lets the same message appear again, because a StateFlow does not emit
        // a value equal to its current one.
        _toast.value = ""
    }

    /**
     * Editable and base values start the same, straight from the loaded merchant.
     */
    private fun draftOf(me: MerchantMe): MerchantShopDraft {
        val merchant = me.merchant
        return MerchantShopDraft(
            desc = merchant.shopDesc,
            phone = merchant.contactPhone,
            logo = merchant.shopLogo,
            baseDesc = merchant.shopDesc,
            basePhone = merchant.contactPhone,
            baseLogo = merchant.shopLogo,
        )
    }

    /**
     * Writes all three draft values into a copy of the merchant, not only the submitted ones.
     */
    private fun MerchantMe.withDraft(draft: MerchantShopDraft): MerchantMe =
        copy(
            merchant = merchant.copy(
                shopLogo = draft.logo,
                shopDesc = draft.desc,
                contactPhone = draft.phone,
            ),
        )

    private companion object {
        const val TAG = "MerchantShopSetting"
        // Passed as the upload folder for logo images.
        const val LOGO_FOLDER = "merchant"
    }
}
