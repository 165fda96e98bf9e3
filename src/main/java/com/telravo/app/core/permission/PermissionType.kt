package com.telravo.app.core.permission

/**
 * Permission types requested by the app.
 *
 * Each type provides a default rationale text explaining to users
 * why the permission is needed.
 */
enum class PermissionType(val defaultRationale: String) {
    /**
     * User-facing rationale texts. Each names the feature that needs the permission, shown when no
     * custom text is given.
     */
    MICROPHONE(defaultRationale = "需要使用麦克风以便录制语音消息发送给好友"),
    CAMERA(defaultRationale = "需要使用相机以便拍摄照片和视频发送给好友"),
    PHOTO_LIBRARY(defaultRationale = "需要访问相册以便您选择图片发送给好友"),
    LOCATION(defaultRationale = "需要获取您的位置以便与好友分享"),
    NOTIFICATION(defaultRationale = "需要发送通知以便及时提醒您新的消息");
}
