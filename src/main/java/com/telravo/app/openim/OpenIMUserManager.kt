/*
 * Bridges the OpenIM SDK's user callbacks to the app: setUserListener installs one SDK
 * OnUserListener, and each of its two callbacks maps the SDK model field by field into the app's
 * own type before passing it to the given OpenIMUserListener.
 */
package com.telravo.app.openim

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnUserListener
import io.openim.android.sdk.models.UserInfo
import io.openim.android.sdk.models.UserStatusInfo

/**
 * OpenIM 用户管理器
 *
 * 把 SDK 的用户资料与在线状态回调转成 OpenIMUserInfo / OpenIMUserStatusInfo。
 */
object OpenIMUserManager {

    /**
     * 设置用户监听。SDK 回调对象为 null 时不转发，null 字段变为空串。
     */
    fun setUserListener(listener: OpenIMUserListener) {
        // The anonymous object captures listener, so the app listener stays reachable for as long
        // as the SDK holds this object.
        OpenIMClient.getInstance().userInfoManager.setOnUserListener(object : OnUserListener {
            override fun onSelfInfoUpdated(info: UserInfo?) {
                info ?: return
                listener.onSelfInfoUpdated(
                    OpenIMUserInfo(
                        userID = info.userID ?: "",
                        nickname = info.nickname ?: "",
                        faceURL = info.faceURL ?: "",
                        ex = info.ex ?: "",
                        globalRecvMsgOpt = info.globalRecvMsgOpt
                    )
                )
            }

            override fun onUserStatusChanged(info: UserStatusInfo?) {
                info ?: return
                // status is passed unchanged, and a missing platformIDs list becomes an empty list
                // rather than null.
                listener.onUserStatusChanged(
                    OpenIMUserStatusInfo(info.userID ?: "", info.status, info.platformIDs ?: emptyList())
                )
            }
        })
    }
}
