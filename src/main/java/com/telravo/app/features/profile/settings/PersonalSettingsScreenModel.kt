/*
 * Backs a personal-settings screen. It holds the current user in a state flow that starts from the
 * local cache. That value is replaced by a fresh getInfo result, and re-read from the cache
 * whenever a ProfileUpdated event arrives on the app event bus. It also exposes a chat-bubble
 * flag, which the screen must request through loadChatBubbleAvailability. It offers display
 * helpers that mask the phone and email and map gender codes. The avatar flow loads the photo
 * bytes, uploads them, submits the URL through editPortrait, refreshes the user and posts
 * ProfileUpdated, with avatarUploading guarding against overlapping runs.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.MineServiceResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

class PersonalSettingsScreenModel : ScreenModel {
    companion object {
        private const val TAG = "PersonalSettings"
    }

    /**
     * Seeded from the cache so the screen can render before the network call finishes; the value
     * may be null.
     */
    private val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user = _user.asStateFlow()
    private val _avatarUploading = MutableStateFlow(false)
    val avatarUploading = _avatarUploading.asStateFlow()

    init {
        screenModelScope.launch {
            // A failure is only logged in debug builds, so the cached value stays on screen.
            runCatching { MineApi.getInfo() }
                .onSuccess { _user.value = it }
                .onFailure {
                    if (AppConfig.App.debug) {
                        println("\uD83D\uDFE1 [$TAG] " + "getInfo failed: ${it.message}")
                    }
                }
        }

        // 监听资料更新事件：收到后用缓存的用户信息刷新本页
        screenModelScope.launch {
            // Collection lasts as long as the model's scope; if the cache is empty, the current
            // value is kept instead of being cleared.
            AppEventBus.events.collect { event ->
                if (event is AppEvent.ProfileUpdated) {
                    val cached = MineApi.getCachedLocalUser()
                    if (cached != null) {
                        _user.value = cached
                    }
                }
            }
        }
    }

    /**
     * 是否展示聊天气泡配置项：由 mine_services 接口的服务列表决定，存在 link = "chat_bubble" 才展示。
     * 默认 true，拉到结果后再更新。
     */
    private val _chatBubbleEnabled = MutableStateFlow(true)
    val chatBubbleEnabled = _chatBubbleEnabled.asStateFlow()

    /** 拉取 mine_services，判断是否含 "chat_bubble" 服务项。 */
    fun loadChatBubbleAvailability() {
        screenModelScope.launch {
            runCatching {
                val response = ToolsRequest.get("/mine_services")
                val element = response.dataElement()
                // A JsonNull data element gives a null service response, which the result handler
                // turns into the default true.
                val svc = if (element is JsonNull) {
                    null
                } else {
                    response.jsonParser.decodeFromJsonElement<MineServiceResponse>(element)
                }
                // A null list also yields null, so only a present list with no chat_bubble entry
                // switches the flag to false; a thrown error has no handler and leaves the flag
                // unchanged.
                svc?.list?.any { it.link == "chat_bubble" }
            }.onSuccess { enabled ->
                _chatBubbleEnabled.value = enabled ?: true
            }
        }
    }

    /**
     * 手机号展示脱敏：已绑定显示 XXX****XXXX，未绑定显示"未绑定"。
     */
    fun maskPhone(raw: String?): String {
        // An explicit unbound flag wins even when a number is passed; a null user skips this
        // check.
        if (_user.value?.phoneBound == false) return "未绑定"
        if (raw.isNullOrBlank()) return "未绑定"
        // Non-digits are stripped first, e.g. "+86 138-1234-5678" becomes "8613812345678" and
        // displays as "861****5678"; fewer than 7 digits counts as unbound.
        val digits = raw.replace(Regex("\\D"), "")
        if (digits.length < 7) return "未绑定"
        val head = digits.substring(0, 3)
        val tail = digits.substring(digits.length - 4)
        return "$head****$tail"
    }

    /**
     * 邮箱脱敏展示：保留前缀首两位（前缀不超过两位时只保留首位）；为空时显示"未绑定"。
     */
    fun maskEmail(raw: String?): String {
        if (raw.isNullOrBlank()) return "未绑定"
        val at = raw.indexOf('@')
        if (at <= 0) return raw
        val prefix = raw.substring(0, at)
        val keep = if (prefix.length <= 2) prefix.take(1) else prefix.take(2)
        return "$keep***${raw.substring(at)}"
    }

    /**
     * 是否需要绑定手机号：当前用户存在且未绑定手机号时返回 true。
     */
    fun needsPhoneBinding(): Boolean = _user.value?.phoneBound == false

    /**
     * 解析性别字符串为展示文本
     */
    fun parseGender(genderStr: String?): String {
        if (genderStr.isNullOrBlank()) return "--"
        // Lowercasing lets "Male" or "F" match, and any other non-blank value maps to the
        // undisclosed label.
        return when (genderStr.lowercase()) {
            "1", "男", "male", "m" -> "男"
            "2", "女", "female", "f" -> "女"
            else -> "保密"
        }
    }

    /**
     * 修改头像：将选中照片上传至 OSS 取 url，再调 [MineApi.editPortrait] 提交审核。
     * 防重复触发：[avatarUploading] 为 true 直接返回。
     */
    fun changeAvatar(photoId: String, fileName: String = "avatar.jpg") {
        if (_avatarUploading.value) return
        // The flag is set before launching, so a second call made before the coroutine starts is
        // already rejected.
        _avatarUploading.value = true
        screenModelScope.launch {
            try {
                // Photo loading runs on the Default dispatcher rather than the caller's thread.
                val bytes = withContext(Dispatchers.Default) { PhotoBytesLoader.loadBytes(photoId) }
                if (bytes == null || bytes.isEmpty()) {
                    AppToast.show("图片读取失败")
                    // Returning from the launch block still runs the finally clause, so the flag
                    // is cleared.
                    return@launch
                }
                when (val uploadRes = OssUploader.uploadAvatar(bytes, fileName)) {
                    is OssUploadResult.Failure -> {
                        if (AppConfig.App.debug) {
                            println(
                                "\uD83D\uDFE1 [$TAG] " +
                                    "upload avatar fail code=${uploadRes.code} msg=${uploadRes.message}",
                            )
                        }
                        AppToast.show("头像上传失败")
                    }
                    is OssUploadResult.Success -> {
                        val res = MineApi.editPortrait(uploadRes.url)
                        res.onSuccess { portrait ->
                            // 调一次 getInfo 把最新 portrait（可能仍为旧值，待审核后生效）刷新到本页
                            runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                            AppEventBus.post(AppEvent.ProfileUpdated)
                            // Any status other than "pending" is reported as no change.
                            AppToast.show(
                                if (portrait.status == "pending") "已提交审核，通过后生效" else "资料未变化",
                            )
                        }.onFailure {
                            if (AppConfig.App.debug) {
                                println("\uD83D\uDFE1 [$TAG] " + "editPortrait 失败: ${it.message}")
                            }
                            AppToast.show("修改头像失败")
                        }
                    }
                }
            } finally {
                // Runs after success, failure, an early return or cancellation, so later avatar
                // changes are never locked out.
                _avatarUploading.value = false
            }
        }
    }
}
