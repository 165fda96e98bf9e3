package com.telravo.app.features.rtc

/**
 * 通话远端视频的「插槽」身份。
 */
enum class RemoteVideoSlot {
    /** 页面主位 */
    PAGE,

    /** 浮层 */
    OVERLAY,
}
