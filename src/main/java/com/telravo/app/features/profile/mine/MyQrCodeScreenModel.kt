/*
 * Backs the "my QR code" screen: it publishes the current user, a loading flag and the avatar
 * bitmap as StateFlows, and exposes display values and the QR payload derived from the latest
 * user. Construction runs loadData, which starts from the cached user, refreshes it from MineApi,
 * clears loading, then fetches the avatar through loadPortrait. loadPortrait keeps one bitmap per
 * URL in companion fields shared by every instance. saveQrToGallery renders a 720×900 card, falls
 * back to a 720×720 plain QR, writes the PNG to the gallery and reports each outcome by toast.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextMeasurer

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.loadRemoteImageBitmapOrNull
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.chat.preview.saveImageBytesToGallery

import io.github.alexzhirkevich.qrose.ImageFormat
import io.github.alexzhirkevich.qrose.toByteArray

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MyQrCodeScreenModel : ScreenModel {

    /**
     * Seeded from the cached user (possibly null) so the display values work before getInfo
     * returns.
     */
    private val _user = MutableStateFlow(MineApi.cachedLocalUser)
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    /**
     * Starts true so the UI shows loading before the launched coroutine first runs.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _avatarBitmap = MutableStateFlow<ImageBitmap?>(null)
    val avatarBitmap: StateFlow<ImageBitmap?> = _avatarBitmap.asStateFlow()

    companion object {
        private const val TAG = "MyQrCodeScreenModel"
        // Companion state outlives each screen model; it holds only the last successfully loaded
        // URL and its bitmap.
        private var cachedPortrait: ImageBitmap? = null
        private var cachedPortraitUrl: String? = null
    }

    /** 二维码内容 */
    val qrData: String
        get() {
            // A missing or blank userId gives "", which saveQrToGallery treats as nothing to save;
            // userId "123" gives "friend:123".
            val userId = _user.value?.userId?.takeIf { it.isNotBlank() } ?: return ""
            return "friend:$userId"
        }

    init {
        loadData()
    }

    private fun loadData() {
        screenModelScope.launch {
            _loading.value = true
            try {
                // On failure _user keeps its previous value, the cached user, and the error is
                // printed only in debug builds.
                runCatching { MineApi.getInfo() }
                    .onSuccess { data -> _user.value = data }
                    .onFailure { e ->
                        if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] getInfo failed: ${e.message}")
                    }
            } finally {
                // Loading is cleared before the avatar fetch, so the avatar can still appear after
                // the spinner ends.
                _loading.value = false
            }
            // 加载头像
            val portrait = _user.value?.portrait ?: ""
            // A null portrait becomes "", which loadPortrait turns into null without a network
            // call.
            _avatarBitmap.value = loadPortrait(portrait)
        }
    }

    private suspend fun loadPortrait(url: String): ImageBitmap? {
        if (url.isBlank()) return null
        // Reuses the bitmap only when the URL matches the last cached one.
        if (cachedPortraitUrl == url) cachedPortrait?.let { return it }
        val bitmap = loadRemoteImageBitmapOrNull(url)
        // Null results are not cached, so a later call for the same URL tries again.
        if (bitmap != null) {
            cachedPortraitUrl = url
            cachedPortrait = bitmap
        }
        return bitmap
    }

    /**
     * 复制 userNo 到剪贴板。
     */
    fun copyId() {
        // A missing or blank userNo returns silently, with no copy and no toast.
        val userNo = _user.value?.userNo?.takeIf { it.isNotBlank() } ?: return
        PlatformClipboard.copy(userNo)
        AppToast.show("已复制 ID: $userNo")
    }

    /** 显示用户名：nickname 为空时用占位文本 */
    val displayNickname: String
        get() = _user.value?.nickname?.takeIf { it.isNotBlank() } ?: "用户名"

    /** 显示头像：非空的 portrait，否则 null */
    val displayAvatar: String?
        get() = _user.value?.portrait?.takeIf { it.isNotBlank() }

    /** 显示编号：优先 userNo，其次 userId */
    val displayUserNo: String
        get() = _user.value?.userNo?.takeIf { it.isNotBlank() }
            ?: _user.value?.userId?.takeIf { it.isNotBlank() }
            ?: "--"

    /** 是否靓号 */
    val displayIsPrettyNumber: Boolean get() = _user.value?.isPrettyNumber == true

    /**
     * 保存二维码名片（昵称+头像+ID+二维码）到相册。
     *
     * 流程：加载用户头像 → 使用 Qrose/Compose Canvas 渲染 720×900 名片 → PNG 字节 → 写入平台相册。
     */
    fun saveQrToGallery(measurer: TextMeasurer) {
        // Read once before launching, so the card encodes the user as of the tap.
        val data = qrData
        if (data.isEmpty()) {
            AppToast.show("二维码数据为空")
            return
        }
        screenModelScope.launch {
            // 1. 复用已加载的头像 bitmap（页面初始化时已加载），若为空则按需补拉
            val avatar = _avatarBitmap.value
                ?: loadPortrait(_user.value?.portrait ?: "")
            // 2. 渲染名片（主方案）；任何环节失败都降级为普通二维码。
            val bytes = try {
                val painter = buildQrCardPainter(
                    measurer = measurer,
                    qrData = data,
                    nickname = displayNickname,
                    userNo = displayUserNo,
                    avatar = avatar,
                )
                // Card output is 720 wide by 900 high, encoded as PNG.
                painter.toByteArray(
                    720,
                    900,
                    ImageFormat.PNG
                )
            } catch (e: Exception) {
                // Any exception from building or encoding the card switches to a plain square QR
                // of the same data.
                AppLogger.e(TAG, "名片渲染失败，退回朴素二维码", e)
                try {
                    val painter = buildPlainQrPainter(data)
                    val plain = painter.toByteArray(
                        720,
                        720,
                        ImageFormat.PNG
                    )
                    // The toast tells the user they got the plain code, not the card.
                    AppToast.show("名片生成失败，已保存普通二维码")
                    plain
                } catch (fallbackEx: Exception) {
                    AppLogger.e(TAG, "兜底二维码也渲染失败", fallbackEx)
                    AppToast.show("保存失败：${fallbackEx.message ?: fallbackEx::class.simpleName}")
                    // Leaves the coroutine, so nothing is written to the gallery.
                    return@launch
                }
            }
            // 3. 写入相册
            try {
                // A false result means the write did not happen, as opposed to throwing; each case
                // gets its own toast.
                val ok = saveImageBytesToGallery(bytes, "qr_card")
                if (ok) {
                    AppToast.show("名片已保存到相册")
                } else {
                    AppToast.show("保存失败：无法写入相册（请检查相册权限）")
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "写入相册失败", e)
                AppToast.show("保存失败：${e.message ?: e::class.simpleName}")
            }
        }
    }
}
