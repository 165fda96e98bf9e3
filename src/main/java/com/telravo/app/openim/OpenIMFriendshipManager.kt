/*
 * Bridges the app to the SDK's friendship manager. Query calls route SDK results through
 * jsonCallback, which hands a JSON string to an OpenIMLoginCallback for OpenIMFriendshipParser to
 * read. setFriendListener converts each SDK event object into the matching app type before
 * forwarding it. It does this in two steps: Gson writes the SDK's Java model to JSON, and the Json
 * instance decodes that JSON into the @Serializable app class, so each of the two serializers has
 * its own job here.
 */
package com.telravo.app.openim

import com.google.gson.Gson

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.models.BlackInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo

import kotlinx.serialization.json.Json

/**
 * OpenIM 好友管理器
 *
 * 封装 OpenIMClient.getInstance().friendshipManager 的好友方法。
 * 列表结果以 JSON 字符串交给回调，由 OpenIMFriendshipParser 解析。
 */
object OpenIMFriendshipManager {

    private val gson = Gson()

    /**
     * Unlike the parsers, this instance is not lenient. Unknown SDK fields are skipped, and a null
     * or unknown enum value in a non-null field falls back to that field's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private fun <T> jsonCallback(callback: OpenIMLoginCallback) = object : OnBase<T> {
        override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
        // Strings pass through unchanged, any other result becomes Gson JSON, and a null result
        // stays null.
        override fun onSuccess(data: T?) = callback.onSuccess(data?.let { it as? String ?: gson.toJson(it) })
    }

    /**
     * 设置好友关系监听。SDK 回调对象为 null 时不转发。
     */
    fun setFriendListener(listener: OpenIMFriendshipListener) {
        // These conversions are not wrapped in try, so a decoding exception propagates out of the
        // SDK callback and the listener is not called for that event.
        fun friend(info: FriendInfo) = json.decodeFromString(OpenIMFriendInfo.serializer(), gson.toJson(info))
        fun application(info: FriendApplicationInfo) =
            json.decodeFromString(OpenIMFriendApplicationInfo.serializer(), gson.toJson(info))
        fun black(info: BlackInfo) = json.decodeFromString(OpenIMBlackInfo.serializer(), gson.toJson(info))
        OpenIMClient.getInstance().friendshipManager.setOnFriendshipListener(object : OnFriendshipListener {
            override fun onFriendAdded(info: FriendInfo?) { info?.let { listener.onFriendAdded(friend(it)) } }
            override fun onFriendDeleted(info: FriendInfo?) { info?.let { listener.onFriendDeleted(friend(it)) } }
            override fun onFriendInfoChanged(info: FriendInfo?) { info?.let { listener.onFriendInfoChanged(friend(it)) } }
            override fun onFriendApplicationAdded(info: FriendApplicationInfo?) {
                info?.let { listener.onFriendApplicationAdded(application(it)) }
            }
            override fun onFriendApplicationDeleted(info: FriendApplicationInfo?) {
                info?.let { listener.onFriendApplicationDeleted(application(it)) }
            }
            override fun onFriendApplicationAccepted(info: FriendApplicationInfo?) {
                info?.let { listener.onFriendApplicationAccepted(application(it)) }
            }
            override fun onFriendApplicationRejected(info: FriendApplicationInfo?) {
                info?.let { listener.onFriendApplicationRejected(application(it)) }
            }
            override fun onBlackAdded(info: BlackInfo?) { info?.let { listener.onBlackAdded(black(it)) } }
            override fun onBlackDeleted(info: BlackInfo?) { info?.let { listener.onBlackDeleted(black(it)) } }
        })
    }

    /**
     * 获取好友列表，filterBlack 为 true 时排除黑名单
     */
    fun getFriendList(filterBlack: Boolean, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().friendshipManager.getFriendList(jsonCallback(callback), filterBlack)
    }

    /**
     * 获取指定好友信息（非好友不返回）
     */
    fun getSpecifiedFriendsInfo(userIDList: List<String>, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().friendshipManager.getSpecifiedFriendsInfo(jsonCallback(callback), userIDList, false)
    }

    /**
     * 按关键词搜索好友（用户ID / 昵称 / 备注）
     */
    fun searchFriends(
        keywords: List<String>,
        isSearchUserID: Boolean,
        isSearchNickname: Boolean,
        isSearchRemark: Boolean,
        callback: OpenIMLoginCallback
    ) {
        OpenIMClient.getInstance().friendshipManager.searchFriends(
            jsonCallback(callback), keywords, isSearchUserID, isSearchNickname, isSearchRemark
        )
    }

    /**
     * 修改好友备注与扩展字段
     */
    fun updateFriends(friendUserIDs: List<String>, remark: String, ex: String, callback: OpenIMLoginCallback) {
        // One remark and one ex value are sent for the whole friendUserIDs list.
        OpenIMClient.getInstance().friendshipManager.updateFriends(jsonCallback(callback), friendUserIDs, remark, ex)
    }
}
