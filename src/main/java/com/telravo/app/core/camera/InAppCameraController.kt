/*
 * Holds camera state that Compose observes and passes capture actions on to callbacks that the
 * platform layer registers. UI code reads isRecording, elapsedSeconds and isFrontCamera, which
 * only code in this module can set. It calls takePhoto, toggleRecording and flip, and each of
 * these does nothing until its matching Impl callback is assigned.
 */
package com.telravo.app.core.camera

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 应用内相机的可观察视图状态 —— 录制开关 / 已录时长 / 前后摄，
 * 以及由平台层注册的拍照 / 录制 / 切换回调。
 */
@Stable
class InAppCameraController internal constructor() {
    /** 当前是否正在录制视频。 */
    var isRecording by mutableStateOf(false)
        internal set

    /** 视频录制已过秒数。 */
    var elapsedSeconds by mutableIntStateOf(0)
        internal set

    /** `true` = 前摄；`false` = 后摄。 */
    var isFrontCamera by mutableStateOf(false)
        internal set

    /** 由平台层注册：拍下并交付一张照片。 */
    internal var takePhotoImpl: (() -> Unit)? = null

    /** 由平台层注册：开始 / 停止视频录制。 */
    internal var toggleRecordingImpl: (() -> Unit)? = null

    /** 由平台层注册：前后切换。 */
    internal var flipImpl: (() -> Unit)? = null

    /** 拍摄静态图片。 */
    fun takePhoto() {
        // Does nothing while no callback is registered.
        takePhotoImpl?.invoke()
    }

    /** 开始 / 停止视频录制。 */
    fun toggleRecording() {
        toggleRecordingImpl?.invoke()
    }

    /** 前后摄切换。 */
    fun flip() {
        flipImpl?.invoke()
    }

    /** 重置录制状态与已录秒数。 */
    internal fun resetPlaybackState() {
        // Leaves isFrontCamera and the registered callbacks untouched.
        isRecording = false
        elapsedSeconds = 0
    }
}
