// Stand-in for the OpenIM Android SDK (not served): the current user's profile and status events from the stand-in server (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk.manager

import io.openim.android.sdk.ImCore
import io.openim.android.sdk.listener.OnUserListener
import io.openim.android.sdk.models.UserInfo
import io.openim.android.sdk.models.UserStatusInfo

class UserInfoManager {

    fun setOnUserListener(listener: OnUserListener) {
        ImCore.handlers["selfInfoUpdated"] = { listener.onSelfInfoUpdated(ImCore.decode<UserInfo>(it)) }
        ImCore.handlers["userStatusChanged"] = { listener.onUserStatusChanged(ImCore.decode<UserStatusInfo>(it)) }
    }
}
