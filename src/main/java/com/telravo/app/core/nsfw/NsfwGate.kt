/*
 * Screens outgoing text, image and video before they are sent. Each request goes by content type
 * to a local checker, and its result becomes a pass or block response. Image and video first need
 * the image model, which is loaded on demand on the IO dispatcher; sending is refused if the model
 * stays unavailable or detection returns an error. Uncertain local results pass unless remote
 * confirmation is on, in which case a backend call decides, and a failed call falls back to the
 * local verdict. The enabled switch is stored in persisted settings, while the remote switch lives
 * only in this object.
 */
package com.telravo.app.core.nsfw

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.crash.BuglyReporter
import com.telravo.app.core.crash.CrashLogger
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 发送前的 NSFW 统一门禁。
 *
 * 流程：
 *   1. 本地检测（图片 / 视频 / 文字规则）
 *   2. 本地明确拦截 → 直接拦截
 *   3. 本地不确定且启用后端确认 → 调用后端 `/app/config/nsfw/check` API 二次确认
 *   4. 后端不可用 → 使用本地结果做兜底判定
 */
object NsfwGate {

    private const val TAG = "NsfwGate"
    /**
     * Persisted key for the on/off switch; a missing entry reads as true, so detection stays on
     * until it is explicitly turned off.
     */
    private const val SETTINGS_KEY_ENABLED = "nsfw_detection_enabled"

    /**
     * Read from AppConfig on every access; it only controls whether the println diagnostics run.
     */
    private val debug: Boolean
        get() = AppConfig.App.debug

    /** 是否启用 NSFW 检测（默认开启） */
    var isEnabled: Boolean
        get() = SettingsManager.get(SETTINGS_KEY_ENABLED, true)
        set(value) = SettingsManager.put(SETTINGS_KEY_ENABLED, value)

    /** 是否启用后端二次确认（默认关闭） */
    var enableRemoteCheck: Boolean = false
        /**
         * Changed only through setRemoteCheckEnabled and starts false when the object is first
         * created, so remote confirmation is off again in each new process.
         */
        private set

    /**
     * Lenient decoder that ignores unknown keys, used only to read the backend confirmation body
     * in checkRemote.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * 完整检查：按内容类型分发到对应检测器。
     *
     * @param request 包含内容类型和数据的请求
     * @return 检测结果（通过/拦截 + 原因说明）
     */
    suspend fun check(request: NsfwCheckRequest): NsfwCheckResponse {
        // When detection is disabled, every content type passes and no detector or model is
        // touched.
        if (!isEnabled) {
            if (debug) println("🔵 [$TAG] NSFW 检测已关闭，放行")
            return NsfwCheckResponse(passed = true)
        }
        // A missing payload becomes an empty value, and each checker passes empty input at once;
        // for example, a TEXT request with null text returns passed = true.
        return when (request.contentType) {
            NsfwContentType.TEXT -> checkText(request.text.orEmpty())
            NsfwContentType.IMAGE -> checkImage(request.imageBytes ?: ByteArray(0))
            NsfwContentType.VIDEO -> checkVideo(request.videoPath.orEmpty())
        }
    }

    // ─── 文字检测 ────────────────────────────────────────────────────────

    private fun checkText(text: String): NsfwCheckResponse {
        if (text.isEmpty()) return NsfwCheckResponse(passed = true)

        val result = NsfwTextChecker.check(text)
        if (debug) {
            println("🟢 [$TAG] 文字检测: category=${result.category.name}")
        }
        // Text has no remote step, so uncertain text passes whatever enableRemoteCheck is set to.
        return if (result.isSafe) {
            NsfwCheckResponse(passed = true)
        } else if (result.isBlocked) {
            NsfwCheckResponse(passed = false, reason = result.detail)
        } else {
            // 不确定 → 直接放行
            if (debug) println("🟢 [$TAG] 文字可疑但放行: ${result.detail}")
            NsfwCheckResponse(passed = true)
        }
    }

    // ─── 图片检测 ────────────────────────────────────────────────────────

    private suspend fun checkImage(bytes: ByteArray): NsfwCheckResponse {
        if (bytes.isEmpty()) return NsfwCheckResponse(passed = true)
        // The model is checked before detection, and a missing model blocks with the generic
        // reason rather than any detector detail.
        if (!ensureModelReady()) return NsfwCheckResponse(passed = false, reason = MODEL_UNAVAILABLE_REASON)

        val result = NsfwImageDetector.detect(bytes)
        logImageDetection(TAG, result, bytes.size)

        // 无结论 —— 按 fail-closed，绝不放行
        if (result.error) {
            reportDetectionFailure(result.detail)
            return NsfwCheckResponse(passed = false, reason = MODEL_UNAVAILABLE_REASON)
        }

        // 确定安全 → 放行
        if (result.isSafe) return NsfwCheckResponse(passed = true)

        // 明确 NSFW → 本地拦截
        if (result.isBlocked) {
            return NsfwCheckResponse(passed = false, reason = result.detail)
        }

        // 不确定 → 回退后端二次确认（如果启用）
        if (!enableRemoteCheck) {
            if (debug) println("🟢 [$TAG] 图片可疑但后端未启用，放行")
            return NsfwCheckResponse(passed = true)
        }

        return checkRemote("image", result, bytes)
    }

    // ─── 视频检测 ────────────────────────────────────────────────────────

    private suspend fun checkVideo(path: String): NsfwCheckResponse {
        if (path.isEmpty()) return NsfwCheckResponse(passed = true)
        // Video also waits on NsfwImageDetector readiness, because ensureModelReady checks only
        // that detector.
        if (!ensureModelReady()) return NsfwCheckResponse(passed = false, reason = MODEL_UNAVAILABLE_REASON)

        val result = NsfwVideoDetector.detect(path)
        if (debug) {
            println("🟢 [$TAG] 视频检测: category=${result.category.name}, confidence=${result.confidence}")
        }

        // 无结论 —— 按 fail-closed，绝不放行
        if (result.error) {
            reportDetectionFailure(result.detail)
            return NsfwCheckResponse(passed = false, reason = MODEL_UNAVAILABLE_REASON)
        }

        if (result.isSafe) return NsfwCheckResponse(passed = true)

        if (result.isBlocked) {
            return NsfwCheckResponse(passed = false, reason = result.detail)
        }

        if (!enableRemoteCheck) {
            if (debug) println("🟢 [$TAG] 视频可疑但后端未启用，放行")
            return NsfwCheckResponse(passed = true)
        }

        // 视频不传字节，仅用元数据做二次确认
        return checkRemote("video", result, byteArrayOf())
    }

    // ─── 后端二次确认 ────────────────────────────────────────────────────

    private const val NSFW_REMOTE_API = "/app/config/nsfw/check"

    private suspend fun checkRemote(
        contentType: String,
        localResult: NsfwResult,
        @Suppress("UNUSED_PARAMETER") bytes: ByteArray,
    ): NsfwCheckResponse {
        try {
            if (debug) {
                println("🟢 [$TAG] 发起后端二次确认: type=$contentType, localConfidence=${localResult.confidence}")
            }

            // The request body carries only the content type and the local confidence, for example
            // content_type "video" with the detector's confidence value.
            val response = ToolsRequest.post(NSFW_REMOTE_API, mapOf(
                "content_type" to contentType,
                "local_confidence" to localResult.confidence,
            ))

            if (response.isSuccess) {
                // Decoding failures throw and are caught below, so a malformed success body falls
                // back to the local verdict.
                val respData = json.decodeFromJsonElement(NsfwRemoteResponse.serializer(), response.rawBody).data
                // Only non-null data with blocked = true blocks; a success with null data is
                // treated as a remote confirmation that the content is safe.
                if (respData != null && respData.blocked) {
                    if (debug) println("🟡 [$TAG] 后端确认违规: label=${respData.label}, confidence=${respData.confidence}")
                    return NsfwCheckResponse(
                        passed = false,
                        reason = "内容包含违规信息，无法发送",
                        remoteConfirmed = true,
                    )
                }
                if (debug) println("🟢 [$TAG] 后端确认安全")
                return NsfwCheckResponse(passed = true, remoteConfirmed = true)
            } else {
                // API 不可用，回退本地判定
                if (debug) println("🟡 [$TAG] 后端 API 调用失败: code=${response.code}, 回退本地判定")
                return handleRemoteFailure(localResult)
            }
        } catch (e: Exception) {
            // Any exception, whether from the network call or from decoding, takes the same local
            // fallback as an unsuccessful response.
            if (debug) println("🟡 [$TAG] 后端二次确认异常: ${e.message}, 回退本地判定")
            return handleRemoteFailure(localResult)
        }
    }

    /**
     * 后端调用失败时的兜底策略：
     * - 本地判定拦截 → 拒绝
     * - 本地安全区 → 放行
     * - 本地不确定 → 放行（降级，不阻塞发送）
     */
    private fun handleRemoteFailure(localResult: NsfwResult): NsfwCheckResponse {
        // A blocked local result keeps its own detail as the reason; every other result passes, so
        // a backend outage does not stop sending.
        if (localResult.isBlocked) {
            return NsfwCheckResponse(passed = false, reason = localResult.detail)
        }
        // 降级放行（不阻塞用户发送）
        return NsfwCheckResponse(passed = true)
    }

    // ─── 模型按需加载 ────────────────────────────────────────────────────

    /**
     * 图片/视频发送前按需确认检测模型已初始化。
     *
     * 模型未就绪时在 IO 线程补初始化；仍不可用则上报并返回 false。
     */
    private suspend fun ensureModelReady(): Boolean {
        // Fast path: an already loaded model skips the dispatcher switch entirely.
        if (NsfwImageDetector.isReady()) return true
        withContext(Dispatchers.IO) {
            // Exceptions from initialize are swallowed here, and the readiness check that follows
            // decides the outcome.
            runCatching { NsfwImageDetector.initialize() }
        }
        if (NsfwImageDetector.isReady()) {
            if (debug) println("🟢 [$TAG] 图片检测模型按需加载成功（启动期加载未完成）")
            return true
        }
        // This runs on every failed attempt, so each image or video send on a device whose model
        // cannot load produces another report.
        reportModelUnavailable()
        return false
    }

    // ─── Fail-closed 上报 ───────────────────────────────────────────────

    private fun reportDetectionFailure(detail: String) {
        val error = IllegalStateException("NSFW 检测无结论（已按 fail-closed 拦截）: $detail")
        // Each reporting sink is wrapped separately so that one failing does not stop the other or
        // the block that follows.
        runCatching { CrashLogger.log("NsfwGate", error) }
        runCatching { BuglyReporter.reportCaughtException(error) }
        AppLogger.e(TAG, "NSFW 检测无结论，已拒绝发送: $detail", error)
    }

    /** 模型不可用：上报并记录，随后按 fail-closed 拒绝 */
    private fun reportModelUnavailable() {
        val error = IllegalStateException(
            "NSFW 图片检测模型加载失败 —— 该机型所有图片/视频发送已按 fail-closed 拒绝"
        )
        runCatching { CrashLogger.log("NsfwGate", error) }
        runCatching { BuglyReporter.reportCaughtException(error) }
        AppLogger.e(
            TAG,
            "图片检测模型不可用，已拒绝发送（fail-closed）",
            error,
        )
    }

    /**
     * The same user-facing reason is shown for a missing model and for a detection error, so users
     * cannot tell the two cases apart.
     */
    private const val MODEL_UNAVAILABLE_REASON = "内容安全检查暂时不可用，请稍后重试"

    // ─── 配置接口 ────────────────────────────────────────────────────────

    /** 启用/禁用后端二次确认 */
    fun setRemoteCheckEnabled(enabled: Boolean) {
        // Takes effect from the next image or video check that reaches the uncertain branch.
        enableRemoteCheck = enabled
        if (debug) println("🟢 [$TAG] 后端二次确认: ${if (enabled) "已启用" else "已关闭"}")
    }
}
