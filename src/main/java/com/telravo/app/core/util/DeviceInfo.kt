/*
 * Reads the device's ANDROID_ID once when initContext runs, caches it, and serves it to any
 * thread. Model and OS version are read from Build on every access instead. Before initContext, or
 * when the lookup throws or returns null, the id is an empty string.
 */
package com.telravo.app.core.util

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * 设备信息获取。
 * deviceId 取自 Android ANDROID_ID，在 [initContext] 时读取并缓存，
 * 需在启动时调用 [initContext] 初始化。
 */
object DeviceInfo {

    /**
     * Volatile so an id written by initContext on one thread is seen by readers on other threads.
     */
    @Volatile
    private var cachedDeviceId: String = ""

    private var appContext: Context? = null

    fun initContext(context: Context) {
        appContext = context.applicationContext
        cachedDeviceId = runCatching {
            Settings.Secure.getString(
                context.applicationContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        }.getOrNull().orEmpty()
    }

    /**
     * Without this rename, the property getter and getDeviceId() would both compile to getDeviceId
     * on the JVM and clash.
     */
    @get:JvmName("deviceIdValue")
    val deviceId: String get() = cachedDeviceId

    fun getDeviceId(): String = cachedDeviceId

    val deviceModel: String
        get() = runCatching { Build.MODEL }.getOrElse { "" }.orEmpty()

    val osVersion: String
        get() = runCatching { "Android ${Build.VERSION.RELEASE.orEmpty()}" }.getOrElse { "" }.orEmpty()
}
