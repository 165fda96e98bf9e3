/*
 * Holds the editable profile fields of a profile-completion screen as state flows and fills them
 * first from the cached user, then from a background getInfo call if needed. The UI sends edits
 * through the change methods, which drop invalid input, and calls changeAvatar to load photo bytes
 * and upload them, writing the returned URL into portrait. submit checks the fields, sends all
 * four to completeProfile, refreshes user info and leaves routing to PostLoginRouter, while
 * exitToLogin logs out and replaces the stack with the login screen. Each busy flag blocks a
 * second run of its own action, and canSubmit reports false while any flag is set.
 */
package com.telravo.app.features.login

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 补全资料 ScreenModel。
 *
 * 职责：
 *  - 管理头像（可多次更换）
 *  - 管理昵称（默认填入用户昵称，20 字内）
 *  - 管理性别、生日（默认从用户信息读取）
 *  - 提交 [MineApi.completeProfile]，成功后交由 [PostLoginRouter] 路由
 *
 * 头像上传使用 [OssUploader].uploadAvatar。
 */
class CompleteProfileScreenModel : ScreenModel {

    /** 昵称，默认从接口拉取填充，可编辑（20 字内） */
    private val _nickname = MutableStateFlow("")
    val nickname: StateFlow<String> = _nickname.asStateFlow()

    /** 头像远端地址（上传完成后回填） */
    private val _portrait = MutableStateFlow("")
    val portrait: StateFlow<String> = _portrait.asStateFlow()

    /** 性别：1=男，2=女，空=未选 */
    private val _gender = MutableStateFlow("")
    val gender: StateFlow<String> = _gender.asStateFlow()

    /** 生日：YYYY-MM-DD */
    private val _birthday = MutableStateFlow("")
    val birthday: StateFlow<String> = _birthday.asStateFlow()

    /** 头像上传中 */
    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    /** 提交中 */
    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /** 退出登录中 */
    private val _exiting = MutableStateFlow(false)
    val exiting: StateFlow<Boolean> = _exiting.asStateFlow()

    init {
        MineApi.cachedLocalUser?.let { applyUser(it) }
        // The fetch is triggered only by an empty nickname or portrait; empty gender or birthday
        // alone do not trigger it, and a failed fetch leaves every field unchanged.
        if (_nickname.value.isEmpty() || _portrait.value.isEmpty()) {
            screenModelScope.launch {
                runCatching { MineApi.getInfo() }
                    .onSuccess { applyUser(it) }
                    .onFailure { e ->
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] getInfo 失败: ${e.message}")
                        }
                    }
            }
        }
    }

    private fun applyUser(user: LocalUser) {
        // Nickname, gender and birthday are filled only while still empty, so edits made before
        // getInfo returns survive. The portrait is likewise filled only while still empty.
        if (_nickname.value.isEmpty()) _nickname.value = user.nickname
        if (_portrait.value.isEmpty()) _portrait.value = user.portrait
        if (_gender.value.isEmpty()) {
            // Unrecognised values map to empty, so gender stays unselected and canSubmit stays
            // false until the user picks one.
            _gender.value = normalizeGender(user.gender)
        }
        // A stored birthday in another shape, e.g. "1990/01/02", is ignored and the user must
        // choose a date.
        if (_birthday.value.isEmpty() && BIRTHDAY_REGEX.matches(user.birthday)) {
            _birthday.value = user.birthday
        }
    }

    /**
     * Input is trimmed and uppercased before matching, so " m " gives "1" and "f" gives "2".
     */
    private fun normalizeGender(raw: String): String = when (raw.trim().uppercase()) {
        "1", "M", "男" -> "1"
        "2", "F", "女" -> "2"
        else -> ""
    }

    /** 是否可提交：昵称、生日、性别均已填写，且没有进行中的提交、上传或退出 */
    fun canSubmit(): Boolean =
        _nickname.value.trim().isNotEmpty() &&
            _birthday.value.isNotBlank() &&
            _gender.value.isNotBlank() &&
            !_submitting.value &&
            !_uploading.value &&
            !_exiting.value

    fun onNicknameChange(value: String) {
        // The stored value is cut to NICKNAME_MAX characters: a 25-character input keeps its first
        // 20.
        if (_nickname.value != value) _nickname.value = value.take(NICKNAME_MAX)
    }

    fun onGenderChange(value: String) {
        // Any other value is silently dropped, so this method can never clear the gender back to
        // empty.
        if (value != "1" && value != "2") return
        _gender.value = value
    }

    fun onBirthdayChange(value: String) {
        // The regex checks only the digit pattern, not the calendar, so "2024-13-45" is accepted.
        if (!BIRTHDAY_REGEX.matches(value)) return
        _birthday.value = value
    }

    /**
     * 从 [photoId] 读取 bytes 并上传到 OSS，成功后回填 [portrait]。
     * 支持多次调用（换头像），上一次地址会被新地址覆盖，失败保持原值并 Toast。
     */
    fun changeAvatar(photoId: String) {
        // A call made while an upload is running is dropped, not queued.
        if (_uploading.value) return
        _uploading.value = true
        screenModelScope.launch {
            try {
                // The photo bytes are read on the Default dispatcher rather than the UI thread.
                val bytes = withContext(Dispatchers.Default) {
                    PhotoBytesLoader.loadBytes(photoId)
                }
                if (bytes == null || bytes.isEmpty()) {
                    AppToast.show("图片读取失败")
                    // Returning here still runs the finally block, so the uploading flag is
                    // cleared.
                    return@launch
                }
                when (val result = OssUploader.uploadAvatar(bytes, fileName = "avatar.jpg")) {
                    is OssUploadResult.Success -> {
                        _portrait.value = result.url
                    }

                    is OssUploadResult.Failure -> {
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] 头像上传失败 code=${result.code} msg=${result.message}")
                        }
                        AppToast.show("头像上传失败，请重试")
                    }
                }
            } finally {
                // Clearing the flag here covers success, toast returns, failures and thrown
                // exceptions alike.
                _uploading.value = false
            }
        }
    }

    fun submit() {
        // The checks run in the order nickname, birthday, gender, and only the first missing field
        // is toasted; the trimmed nickname is what gets sent, while portrait may still be empty.
        val nicknameTrimmed = _nickname.value.trim()
        if (nicknameTrimmed.isEmpty()) {
            AppToast.show("请填写昵称")
            return
        }
        if (_birthday.value.isBlank()) {
            AppToast.show("请选择生日")
            return
        }
        if (_gender.value.isBlank()) {
            AppToast.show("请选择性别")
            return
        }
        if (_submitting.value) return
        _submitting.value = true
        screenModelScope.launch {
            try {
                MineApi.completeProfile(
                    nickname = nicknameTrimmed,
                    portrait = _portrait.value,
                    gender = _gender.value,
                    birthday = _birthday.value,
                )
                // The result is discarded, and a failure is only logged, so routing goes ahead
                // either way.
                runCatching { MineApi.getInfo() }
                    .onFailure { e ->
                        if (AppConfig.App.debug) {
                            println("🟡 [$TAG] 提交后 getInfo 失败: ${e.message}")
                        }
                    }
                PostLoginRouter.goAfterLogin(profileCompleted = true)
            } catch (e: Exception) {
                // The server's text is shown only for an ApiException with a non-blank
                // serverMessage; any other error shows the generic message.
                val msg = (e as? ApiException)?.serverMessage?.takeIf { it.isNotBlank() }
                    ?: "提交失败，请重试"
                AppToast.show(msg)
            } finally {
                _submitting.value = false
            }
        }
    }

    /** 退出：清会话并回登录页 */
    fun exitToLogin() {
        // Exit is refused while a submit is running, so logout cannot race the profile request.
        if (_exiting.value || _submitting.value) return
        _exiting.value = true
        screenModelScope.launch {
            try {
                AuthService.logout()
            } finally {
                // Navigation sits in finally, so the user reaches the login screen even if logout
                // throws.
                AppNavigator.replaceAllSafe(LoginScreen())
            }
        }
    }

    companion object {
        private const val TAG = "CompleteProfile"
        /**
         * This limit is public, so other code can refer to the same nickname length.
         */
        const val NICKNAME_MAX = 20

        /** 生日格式 YYYY-MM-DD */
        private val BIRTHDAY_REGEX = Regex("^\\d{4}-\\d{2}-\\d{2}$")
    }
}
