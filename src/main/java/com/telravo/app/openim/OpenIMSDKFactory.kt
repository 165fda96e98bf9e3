/*
 * Wraps the OpenIM Android SDK singleton in one process-wide object that turns its callbacks into
 * the app's own listener and callback types. initPlatform must run first to store the Application.
 * initSDK reads that Application, builds an InitConfig rooted in a private app directory and
 * registers a connection listener that forwards every event. It records success in a shared
 * initialized flag, so repeat calls return true without initializing again. Login, file upload,
 * log upload and FCM token calls go straight to the client, and a null error text becomes a fixed
 * message before the callback runs. unInitSDK also drops the stored Application, so initPlatform
 * is needed again before the next initSDK.
 */
package com.telravo.app.openim

import android.app.Application
import android.content.Context
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnPutFileListener
import io.openim.android.sdk.models.InitConfig
import io.openim.android.sdk.models.PutArgs

object OpenIMSDKFactory {

    /**
     * Set only after the SDK init call returns normally, and cleared by both logout and unInitSDK.
     */
    private var initialized = false
    /**
     * Kept until unInitSDK; while it is null, initSDK throws IllegalStateException.
     */
    private var application: Application? = null

    /**
     * Only stores the reference and does not touch the SDK, so calling it again before initSDK
     * replaces the Application used.
     */
    fun initPlatform(app: Application) {
        application = app
    }

    /**
     * Returns true when already initialized or when the SDK init call completes. Returns false
     * when that call throws; the exception is logged rather than rethrown and the flag stays
     * false, so a later call tries again.
     */
    fun initSDK(
        config: OpenIMInitConfig,
        listener: OpenIMConnectionListener
    ): Boolean {
        val app = application
            ?: throw IllegalStateException("Must call initPlatform(application) before initSDK()")

        if (initialized) {
            if (AppConfig.App.debug) println("🟢 [OpenIMSDK] initSDK 跳过：已初始化")
            return true
        }

        // getDir creates the named directory in the app's private storage if it is missing, and
        // its absolute path is used for both the SDK data and the log file.
        val storageDir = app.getDir(config.storageDir, Context.MODE_PRIVATE).absolutePath

        // Only logLevel differs between debug and release builds; standard output logging is off
        // in both.
        val sdkConfig = InitConfig(config.apiUrl, config.wsUrl, storageDir).apply {
            if (AppConfig.App.debug) {
                logLevel = 0
                isLogStandardOutput = false
            } else {
                logLevel = 3
                isLogStandardOutput = false
            }
            logFilePath = storageDir
        }

        if (AppConfig.App.debug) {
            println(
                "🟢 [OpenIMSDK] initSDK 开始 api=${config.apiUrl} ws=${config.wsUrl} dbDir=$storageDir platformId=${config.platformId}"
            )
        }

        return try {
            // Each connection event is printed in debug builds and then passed to the caller's
            // listener, with a null error text replaced by fixed text first.
            OpenIMClient.getInstance().initSDK(app, sdkConfig, object : OnConnListener {
                override fun onConnectFailed(code: Int, error: String?) {
                    if (AppConfig.App.debug) {
                        println("🟡 [OpenIMSDK] OnConnListener.onConnectFailed code=$code error=${error ?: ""}")
                    }
                    listener.onConnectFailed(code.toLong(), error ?: "Unknown error")
                }

                override fun onConnectSuccess() {
                    if (AppConfig.App.debug) {
                        println("🟢 [OpenIMSDK] OnConnListener.onConnectSuccess loginStatus=${getLoginStatus()}")
                    }
                    listener.onConnectSuccess()
                }

                override fun onConnecting() {
                    if (AppConfig.App.debug) {
                        println("🟢 [OpenIMSDK] OnConnListener.onConnecting loginStatus=${getLoginStatus()}")
                    }
                    listener.onConnecting()
                }

                override fun onKickedOffline() {
                    if (AppConfig.App.debug) println("🟡 [OpenIMSDK] OnConnListener.onKickedOffline")
                    listener.onKickedOffline()
                }

                override fun onUserTokenExpired() {
                    if (AppConfig.App.debug) println("🟡 [OpenIMSDK] OnConnListener.onUserTokenExpired")
                    listener.onUserTokenExpired()
                }

                override fun onUserTokenInvalid(error: String?) {
                    if (AppConfig.App.debug) {
                        println("🟡 [OpenIMSDK] OnConnListener.onUserTokenInvalid error=${error ?: ""}")
                    }
                    listener.onUserTokenInvalid(error ?: "user token invalid")
                }
            })
            // Reached only if initSDK did not throw, so a failed attempt never marks the factory
            // as initialized.
            initialized = true
            if (AppConfig.App.debug) println("🟢 [OpenIMSDK] initSDK 成功")
            true
        } catch (e: Exception) {
            AppLogger.e("OpenIMSDK", "initSDK 异常: ${e.message}", e)
            false
        }
    }

    /**
     * Does not check the initialized flag, which appears only in the debug log. On success the
     * callback may receive null data.
     */
    fun login(
        userID: String,
        token: String,
        callback: OpenIMLoginCallback
    ) {
        if (AppConfig.App.debug) {
            println("🟢 [OpenIMSDK] login 开始 userID=$userID initialized=$initialized loginStatus=${getLoginStatus()}")
        }
        OpenIMClient.getInstance().login(object : OnBase<String?> {
            override fun onError(code: Int, error: String?) {
                if (AppConfig.App.debug) {
                    println("🟡 [OpenIMSDK] login 失败 code=$code error=${error ?: ""} loginStatus=${getLoginStatus()}")
                }
                callback.onError(code, error ?: "Unknown error")
            }

            override fun onSuccess(data: String?) {
                if (AppConfig.App.debug) {
                    println("🟢 [OpenIMSDK] login 成功 userID=$userID loginStatus=${getLoginStatus()} data=${data ?: ""}")
                }
                callback.onSuccess(data)
            }
        }, userID, token)
    }

    /**
     * The empty callbacks discard the result, and initialized is reset whether or not the logout
     * succeeds.
     */
    fun logout() {
        OpenIMClient.getInstance().logout(object : OnBase<String?> {
            override fun onError(code: Int, error: String?) {}
            override fun onSuccess(data: String?) {}
        })
        initialized = false
    }

    /**
     * After this, initSDK throws until initPlatform supplies an Application again.
     */
    fun unInitSDK() {
        OpenIMClient.getInstance().unInit()
        initialized = false
        application = null
    }

    fun isInitialized(): Boolean = initialized

    /**
     * Read from the SDK on every call; nothing is cached here.
     */
    fun getLoginStatus(): Int = OpenIMClient.getInstance().loginStatus

    /**
     * A null user ID from the SDK is returned as an empty string.
     */
    fun getLoginUserID(): String = OpenIMClient.getInstance().loginUserID ?: ""

    /**
     * Builds PutArgs from the path and sets name and cuase. An OnPutFileListener object with no
     * overrides is passed, and the result goes to an OpenIMLoginCallback.
     */
    fun uploadFile(
        filePath: String,
        fileName: String,
        cause: String,
        callback: OpenIMLoginCallback
    ) {
        val putArgs = PutArgs(filePath).apply {
            name = fileName
            cuase = cause
        }
        OpenIMClient.getInstance().uploadFile(object : OnBase<String?> {
            override fun onError(code: Int, error: String?) {
                callback.onError(code, error ?: "Unknown error")
            }

            override fun onSuccess(data: String?) {
                callback.onSuccess(data)
            }
        }, object : OnPutFileListener {}, putArgs)
    }

    /**
     * Forwards the path list and ex unchanged, and replaces a null error text before calling back.
     */
    fun uploadLogs(
        filePathList: List<String>,
        ex: String,
        callback: OpenIMLoginCallback
    ) {
        OpenIMClient.getInstance().uploadLogs(object : OnBase<String?> {
            override fun onError(code: Int, error: String?) {
                callback.onError(code, error ?: "Unknown error")
            }

            override fun onSuccess(data: String?) {
                callback.onSuccess(data)
            }
        }, filePathList, 0, ex, null)
    }

    /**
     * Passes the token and expireTime through unchanged, and only the result is adapted to the
     * callback.
     */
    fun updateFcmToken(
        token: String,
        expireTime: Long,
        callback: OpenIMLoginCallback
    ) {
        OpenIMClient.getInstance().updateFcmToken(object : OnBase<String?> {
            override fun onError(code: Int, error: String?) {
                callback.onError(code, error ?: "Unknown error")
            }

            override fun onSuccess(data: String?) {
                callback.onSuccess(data)
            }
        }, token, expireTime)
    }

    fun setAppBadge(count: Int) {
        throw UnsupportedOperationException("setAppBadge is not available in Android SDK 3.8.1")
    }
}
