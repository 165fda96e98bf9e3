/*
 * Runs a QR scan screen: it tracks camera permission and torch state, accepts live scan results
 * and decodes gallery images. Every result goes through one guarded consumer, which passes the
 * first non-blank text to the constructor callback. The UI observes read-only StateFlows whose
 * private MutableStateFlow backings only this class writes. isScanning gates live results and is
 * also switched off and back on to restart the camera. After a result is consumed, later ones are
 * ignored until resumeScanning clears the flag, so the caller must invoke it before another result
 * can be delivered.
 */
package com.telravo.app.features.qrscan

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 扫码页 ScreenModel：管理相机/闪光灯与单次结果消费机制。
 *
 * 扫码结果可能被多次上报，`consumeResult()` 开头使用 [resultConsumed] 标志位
 * 保证单次消费语义。
 */
class QrScanScreenModel(
    private val onScanCompleted: (String) -> Unit,
) : ScreenModel {

    companion object {
        private const val TAG = "QrScanScreenModel"
    }

    // ─── 状态 ──────────────────────────────────────────────────────

    private val _isScanning = MutableStateFlow(true)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _flashOn = MutableStateFlow(false)
    val flashOn: StateFlow<Boolean> = _flashOn.asStateFlow()

    private val _isPermissionGranted = MutableStateFlow(false)
    val isPermissionGranted: StateFlow<Boolean> = _isPermissionGranted.asStateFlow()

    private val _isGalleryLoading = MutableStateFlow(false)
    val isGalleryLoading: StateFlow<Boolean> = _isGalleryLoading.asStateFlow()

    /** 是否显示系统相册选图器。 */
    private val _showGalleryPicker = MutableStateFlow(false)
    val showGalleryPicker: StateFlow<Boolean> = _showGalleryPicker.asStateFlow()

    // ─── 单次消费标志 ──────────────────────────────────────────────

    /**
     * 单次消费标志。
     *
     * 在每次 `consumeResult()` 入口检查此标志：
     * - `false` → 首次消费，继续执行并置 `true`
     * - `true`  → 已消费，直接忽略
     *
     * 由 [resumeScanning] 重置。
     */
    private var resultConsumed = false

    // ─── 初始化 ────────────────────────────────────────────────────

    init {
        // Permission is read once at construction, and within this class only
        // requestCameraPermission updates it afterwards.
        _isPermissionGranted.value = PermissionManager.isGranted(PermissionType.CAMERA)
    }

    // ─── 公开方法 ──────────────────────────────────────────────────

    /**
     * 触发相机权限申请（首次或用户拒绝后重新请求）。
     *
     * 调用 [PermissionManager.request] 挂起等待平台授权结果，
     * 并将结果写入 [_isPermissionGranted] 状态。
     */
    fun requestCameraPermission() {
        screenModelScope.launch {
            val granted = PermissionManager.request(
                PermissionType.CAMERA,
                rationale = "需要使用相机以便扫描二维码",
            )
            // This is written on every request, so a denial after an earlier grant sets the state
            // back to false.
            _isPermissionGranted.value = granted
            if (!granted && AppConfig.App.debug) {
                println("🟡 [$TAG] 相机权限被拒绝")
            }
        }
    }

    /**
     * 打开系统应用设置页，供用户手动开启相机权限。
     */
    fun openAppSettings() {
        PermissionManager.openAppSettings()
    }

    /**
     * 扫码结果回调入口。
     *
     * [consumeResult] 内部的布尔守卫确保业务回调只执行一次。
     *
     * @param result 扫码识别结果文本
     */
    fun onScanResult(result: String) {
        // 快速路径：扫描已停止 → 丢弃
        if (!_isScanning.value) return

        consumeResult(result)
    }

    /**
     * 统一的结果消费逻辑：布尔守卫 + 业务回调。
     *
     * 保证 [onScanCompleted] 仅执行一次，空白结果直接忽略。
     */
    private fun consumeResult(result: String) {
        // The consumed check runs before the blank check, and a blank result never sets the flag:
        // for "" followed by "abc", the empty string is dropped and "abc" is still delivered.
        if (resultConsumed) return
        if (result.isBlank()) return

        // The flag and isScanning are set before the callback runs, so any result arriving during
        // or after onScanCompleted returns early here or at the isScanning fast path.
        resultConsumed = true
        _isScanning.value = false

        if (AppConfig.App.debug) {
            println("🟢 [$TAG] 扫描结果: $result")
        }
        onScanCompleted(result)
    }

    /**
     * 恢复扫码（从外部调用），并重置单次消费标志。
     */
    fun resumeScanning() {
        // The flag is cleared before isScanning is set to true, so the first result reported after
        // resuming is accepted.
        resultConsumed = false
        _isScanning.value = true
    }

    /**
     * 停止扫码。
     */
    fun stopScanning() {
        _isScanning.value = false
    }

    /**
     * 切换闪光灯并调用平台相机 API。
     *
     * 1. 更新 UI 状态
     * 2. 通过 [setFlashlight] 控制实际硬件闪光灯
     */
    fun toggleFlash() {
        // The new value comes from the UI state rather than the hardware, so UI state and torch
        // agree only if setFlashlight succeeds.
        val enabled = !_flashOn.value
        _flashOn.value = enabled
        setFlashlight(enabled)
    }

    // ─── 相册选图扫码（打开选图器 → 选图 → 解码）───────────────────

    /**
     * 打开系统选图器，准备从相册识别二维码。
     *
     * 1. 标记 [_showGalleryPicker] = true
     * 2. 停止相机扫描（避免识别期间重复解码）
     */
    fun openGalleryPicker() {
        // This is ignored while a gallery decode runs or the picker is already open, so repeated
        // taps open only one picker.
        if (_isGalleryLoading.value || _showGalleryPicker.value) return
        _showGalleryPicker.value = true
        _isScanning.value = false
    }

    /**
     * 取消相册选图，恢复相机扫描。
     */
    fun closeGalleryPicker() {
        _showGalleryPicker.value = false
        restartCamera()
    }

    /**
     * 平台层回调：用户选择了相册图片。
     *
     * 1. 关闭选图器
     * 2. 使用 [decodeQrFromImage] 从本地文件识别二维码
     * 3. 识别成功 → [consumeResult]；失败 → [AppToast] + 重启相机
     *
     * @param imagePath 本地图片路径，null 表示用户取消
     */
    fun onGalleryImagePath(imagePath: String?) {
        // The picker is hidden first so it closes even when the user cancels with a null path.
        _showGalleryPicker.value = false
        if (imagePath == null) {
            restartCamera()
            return
        }
        screenModelScope.launch {
            _isGalleryLoading.value = true
            try {
                val decoded = decodeQrFromImage(imagePath)
                if (!decoded.isNullOrBlank()) {
                    // This calls consumeResult directly because openGalleryPicker already set
                    // isScanning to false, and onScanResult's fast path would drop the decoded
                    // text.
                    consumeResult(decoded)
                } else {
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 未从图片中识别到二维码")
                    }
                    AppToast.show("未识别到二维码")
                    restartCamera()
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "相册选图识别失败", e)
                AppToast.show("识别失败")
                restartCamera()
            } finally {
                // The loading flag is cleared in finally, so it resets even after an exception and
                // openGalleryPicker is no longer blocked.
                _isGalleryLoading.value = false
            }
        }
    }

    /**
     * 旧入口：调用系统相册选图并识别二维码。
     */
    @Deprecated(
        message = "请使用 openGalleryPicker() + QrGalleryImagePicker 组合替代",
        level = DeprecationLevel.WARNING,
    )
    fun pickImageAndDecode() {
        if (_isGalleryLoading.value) return
        screenModelScope.launch {
            _isGalleryLoading.value = true
            try {
                val imagePath = pickImageFromGallery()
                // Returning here still runs the finally block, so loading is cleared when the user
                // cancels.
                if (imagePath == null) return@launch
                val decoded = decodeQrFromImage(imagePath)
                if (!decoded.isNullOrBlank()) {
                    // This goes through onScanResult, so the decoded text is dropped whenever
                    // isScanning is false at this point.
                    onScanResult(decoded)
                } else {
                    if (AppConfig.App.debug) {
                        println("🟡 [$TAG] 未从图片中识别到二维码")
                    }
                }
            } catch (e: Exception) {
                AppLogger.e(TAG, "相册选图识别失败", e)
            } finally {
                _isGalleryLoading.value = false
            }
        }
    }

    /** 短暂停止后重新开始扫描，使相机重新进入扫码状态。 */
    private fun restartCamera() {
        screenModelScope.launch {
            _isScanning.value = false
            // The pause keeps the false and true writes apart. Without it, a StateFlow collector
            // could miss the brief false value and never see the camera restart.
            delay(150)
            _isScanning.value = true
        }
    }

}
