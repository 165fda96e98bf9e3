package com.telravo.app

/** 运行平台。code 与 OpenIM 的 platformID 一致（iOS=1，Android=2）。 */
enum class AppPlatform(val code: Int, val deviceHeader: String, val displayName: String) {
    IOS(1, "ios", "iOS"),
    ANDROID(2, "android", "Android"),
}

interface Platform {
    val name: String
    val platform: AppPlatform

    /** 平台编号：登录、踢下线接口的 platformId。 */
    val code: Int get() = platform.code

    /** 请求头 device 及 RTC 设备号前缀。 */
    fun getDeviceHeader(): String = platform.deviceHeader

    fun getPlatformName(): String = platform.displayName
}

fun getPlatform(): Platform = AndroidPlatform()

@get:JvmName("currentPlatform")
val platform: Platform = getPlatform()
