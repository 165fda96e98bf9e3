// Stand-in for the OpenIM Android SDK (not served): the client singleton, talking plain JSON over HTTP to the stand-in server (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk

import android.app.Application
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnConnListener
import io.openim.android.sdk.listener.OnPutFileListener
import io.openim.android.sdk.manager.ConversationManager
import io.openim.android.sdk.manager.FriendshipManager
import io.openim.android.sdk.manager.GroupManager
import io.openim.android.sdk.manager.MessageManager
import io.openim.android.sdk.manager.UserInfoManager
import io.openim.android.sdk.models.InitConfig
import io.openim.android.sdk.models.PutArgs
import java.io.File

class OpenIMClient private constructor() {
    val messageManager = MessageManager()
    val conversationManager = ConversationManager()
    val friendshipManager = FriendshipManager()
    val groupManager = GroupManager()
    val userInfoManager = UserInfoManager()

    /** 1 logged out, 2 logging in, 3 logged in. */
    val loginStatus: Int get() = ImCore.loginStatus
    val loginUserID: String? get() = ImCore.userID.ifEmpty { null }

    fun initSDK(app: Application, config: InitConfig, listener: OnConnListener): Boolean {
        ImCore.apiAddr = config.apiAddr.trimEnd('/')
        ImCore.connListener = listener
        return true
    }

    fun login(callback: OnBase<String?>, userID: String, token: String) {
        ImCore.login(callback, userID, token)
    }

    /** Stops the session at once, then tells the server. */
    /** Ends the session that is logged in now, even when a login for the next user is queued behind it. */
    fun logout(callback: OnBase<String?>) {
        val session = ImCore.token
        ImCore.stop()
        ImCore.worker.execute {
            runCatching { ImCore.post("/im/logout", emptyMap<String, Any>(), session) }
                .onSuccess { callback.onSuccess(null) }
                .onFailure { callback.onError(ImCore.errCode(it), it.message) }
        }
    }

    fun unInit() {
        ImCore.stop()
        ImCore.connListener = null
    }

    /** Uploads the file at putArgs.filePath; the callback gets its URL. */
    fun uploadFile(callback: OnBase<String?>, listener: OnPutFileListener, putArgs: PutArgs) {
        ImCore.worker.execute {
            runCatching { ImCore.upload(putArgs.filePath, putArgs.name.ifEmpty { File(putArgs.filePath).name }) }
                .onSuccess { callback.onSuccess(it) }
                .onFailure { callback.onError(ImCore.errCode(it), it.message) }
        }
    }

    /** Uploads each log file in turn; the callback gets the last URL. */
    fun uploadLogs(callback: OnBase<String?>, filePathList: List<String>, line: Int, ex: String, progress: Any?) {
        ImCore.worker.execute {
            runCatching { filePathList.map { ImCore.upload(it, File(it).name) }.lastOrNull() }
                .onSuccess { callback.onSuccess(it) }
                .onFailure { callback.onError(ImCore.errCode(it), it.message) }
        }
    }

    fun updateFcmToken(callback: OnBase<String?>, token: String, expireTime: Long) {
        ImCore.call(callback, "/im/user/fcmToken", mapOf("token" to token, "expireTime" to expireTime)) { null }
    }

    companion object {
        private val instance = OpenIMClient()

        @JvmStatic
        fun getInstance(): OpenIMClient = instance
    }
}
