package com.telravo.app.features.qrscan

import androidx.activity.ComponentActivity
import androidx.camera.core.Camera
import java.lang.ref.WeakReference

/**
 * 持有扫码所需的平台 Activity 与 Camera 引用。
 */
object QrScanService {
    /**
     * Held weakly so this object does not keep the Activity alive.
     */
    private var activityRef: WeakReference<ComponentActivity>? = null

    /** 绑定宿主 Activity。 */
    fun bindActivity(activity: ComponentActivity) {
        activityRef = WeakReference(activity)
    }

    /** 当前绑定的 Activity（已销毁时为 null）。 */
    val activity: ComponentActivity? get() = activityRef?.get()

    /** CameraX 实例。 */
    @Volatile
    var camera: Camera? = null
}
