// Stand-in for the OpenIM Android SDK (not served): the friend list, search and remarks, kept by the stand-in server (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk.manager

import io.openim.android.sdk.ImCore
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.models.BlackInfo
import io.openim.android.sdk.models.FriendApplicationInfo
import io.openim.android.sdk.models.FriendInfo

class FriendshipManager {

    fun setOnFriendshipListener(listener: OnFriendshipListener) {
        fun friend(it: com.google.gson.JsonElement) = ImCore.decode<FriendInfo>(it)
        fun apply(it: com.google.gson.JsonElement) = ImCore.decode<FriendApplicationInfo>(it)
        ImCore.handlers["friendAdded"] = { listener.onFriendAdded(friend(it)) }
        ImCore.handlers["friendDeleted"] = { listener.onFriendDeleted(friend(it)) }
        ImCore.handlers["friendInfoChanged"] = { listener.onFriendInfoChanged(friend(it)) }
        ImCore.handlers["friendApplicationAdded"] = { listener.onFriendApplicationAdded(apply(it)) }
        ImCore.handlers["friendApplicationDeleted"] = { listener.onFriendApplicationDeleted(apply(it)) }
        ImCore.handlers["friendApplicationAccepted"] = { listener.onFriendApplicationAccepted(apply(it)) }
        ImCore.handlers["friendApplicationRejected"] = { listener.onFriendApplicationRejected(apply(it)) }
        ImCore.handlers["blackAdded"] = { listener.onBlackAdded(ImCore.decode<BlackInfo>(it)) }
        ImCore.handlers["blackDeleted"] = { listener.onBlackDeleted(ImCore.decode<BlackInfo>(it)) }
    }

    /** All friends; filterBlack leaves out those on the blacklist. */
    fun getFriendList(callback: OnBase<List<FriendInfo>>, filterBlack: Boolean) =
        ImCore.call(callback, "/im/friend/list", mapOf("filterBlack" to filterBlack)) { ImCore.decode<List<FriendInfo>>(it) }

    fun getSpecifiedFriendsInfo(callback: OnBase<List<FriendInfo>>, userIDList: List<String>, filterBlack: Boolean) =
        ImCore.call(callback, "/im/friend/list", mapOf("filterBlack" to filterBlack)) { data ->
            ImCore.decode<List<FriendInfo>>(data)?.filter { it.userID in userIDList }
        }

    /** Friends whose ID, nickname or remark (as asked) holds any of the keywords, ignoring case. */
    fun searchFriends(
        callback: OnBase<List<FriendInfo>>, keywordList: List<String>,
        isSearchUserID: Boolean, isSearchNickname: Boolean, isSearchRemark: Boolean,
    ) = ImCore.call(callback, "/im/friend/list", mapOf("filterBlack" to false)) { data ->
        ImCore.decode<List<FriendInfo>>(data)?.filter { f ->
            val fields = listOfNotNull(f.userID.takeIf { isSearchUserID }, f.nickname.takeIf { isSearchNickname }, f.remark.takeIf { isSearchRemark })
            keywordList.any { k -> k.isNotEmpty() && fields.any { it.contains(k, ignoreCase = true) } }
        }
    }

    /** Sets the remark (and ex) of the given friends. */
    fun updateFriends(callback: OnBase<String>, friendUserIDs: List<String>, remark: String, ex: String) =
        ImCore.call(callback, "/im/friend/update", mapOf("friendUserIDs" to friendUserIDs, "remark" to remark, "ex" to ex)) { "" }
}
