/*
 * Implements Platform for Android, naming it with the device's API level.
 */
package com.telravo.app

import android.os.Build

class AndroidPlatform : Platform {
    /**
     * Computed once per instance, giving for example "Android 34" on API level 34.
     */
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
    override val platform: AppPlatform = AppPlatform.ANDROID
}
