/*
 * Resolves named string settings through get, and pro copies selected keys into the matching
 * AppConfig fields. Every call to pro re-reads through get, so a system property set between two
 * calls wins on the second call.
 */
package com.telravo.app.core.config

import java.util.Properties

/**
 * 环境配置：读取随包的 telravo-settings.properties，JVM 系统属性 "telravo.<key>" 可覆盖。
 */
object AppSetting {

    private const val FILE = "/telravo-settings.properties"

    /**
     * Loaded on first access only. If the resource is absent, getResourceAsStream gives null,
     * loading is skipped and every key falls back to the empty default.
     */
    private val file: Properties by lazy {
        Properties().apply { AppSetting::class.java.getResourceAsStream(FILE)?.use { load(it) } }
    }

    /**
     * A system property wins even when it is set to an empty string. A key that is missing
     * everywhere yields "", never null.
     */
    operator fun get(key: String): String =
        System.getProperty("telravo.$key") ?: file.getProperty(key, "")

    /** 正式环境：把设置写入 [AppConfig]。 */
    fun pro() {
        // String.toBoolean is true only for "true" in any letter case, so "1" or "Y" leave debug
        // off.
        AppConfig.App.debug = get("app.debug").toBoolean()
        AppConfig.App.appId = get("app.id")
        AppConfig.App.appSecret = get("app.secret")
        AppConfig.Api.baseUrl = get("api.baseUrl")
        AppConfig.OpenIM.apiUrl = get("im.apiUrl")
        AppConfig.OpenIM.wsUrl = get("im.wsUrl")
        AppConfig.Privacy.serviceHost = get("privacy.serviceUrl")
        AppConfig.Privacy.privacyHost = get("privacy.privacyUrl")
        AppConfig.MapConfig.tencentMapKey = get("map.tencentMapKey")
        AppConfig.MapConfig.tencentJsKey = get("map.tencentJsKey")
        AppConfig.MapConfig.amapWebKey = get("map.amapWebKey")
        AppConfig.MapConfig.amapJsKey = get("map.amapJsKey")
        AppConfig.MapConfig.amapJsSecurityCode = get("map.amapJsSecurityCode")
        AppConfig.Push.vivoAppId = get("push.vivoAppId")
        AppConfig.Push.xiaomiAppId = get("push.xiaomiAppId")
        AppConfig.Push.xiaomiAppKey = get("push.xiaomiAppKey")
        AppConfig.Push.oppoAppKey = get("push.oppoAppKey")
        AppConfig.Push.oppoAppSecret = get("push.oppoAppSecret")
        AppConfig.Push.huaweiAppId = get("push.huaweiAppId")
    }
}
