/*
 * Holds process-wide mutable settings as nested singletons grouped by area. Every value starts
 * empty or false. Readers get whatever was last assigned, so code that runs before the settings
 * are written sees those empty defaults.
 */
package com.telravo.app.core.config

/**
 * 全局配置。启动时由 [AppSetting.pro] 从设置文件写入，后台下发的客服配置写入 [CustomerService]。
 */
object AppConfig {

    object App {
        /** 调试日志开关 */
        var debug: Boolean = false
        /** 接口签名：appId / appSecret（见 ApiSigning） */
        var appId: String = ""
        var appSecret: String = ""
    }

    object Api {
        var baseUrl: String = ""
    }

    object OpenIM {
        var apiUrl: String = ""
        var wsUrl: String = ""
    }

    object MapConfig {
        var tencentMapKey: String = ""
        var tencentJsKey: String = ""
        var amapWebKey: String = ""
        var amapJsKey: String = ""
        var amapJsSecurityCode: String = ""
    }

    object Push {
        var vivoAppId: String = ""
        var xiaomiAppId: String = ""
        var xiaomiAppKey: String = ""
        var oppoAppKey: String = ""
        var oppoAppSecret: String = ""
        var huaweiAppId: String = ""
    }

    /** 用户服务协议 / 隐私政策页面地址 */
    object Privacy {
        var serviceHost: String = ""
        var privacyHost: String = ""
    }

    /** 官方客服账号 */
    object CustomerService {
        var userId: String = ""
        var nickname: String = ""
        var faceURL: String = ""

        /**
         * A blank configured userId never matches. Until customer service settings arrive, even an
         * empty userID returns false.
         */
        fun isUser(userID: String): Boolean = userId.isNotBlank() && userID == userId
    }
}
