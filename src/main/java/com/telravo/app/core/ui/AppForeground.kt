package com.telravo.app.core.ui

import com.telravo.app.core.notification.PushSceneTracker

/** 应用当前是否在前台（MainActivity 回到前台 / 进入后台时写入 [PushSceneTracker.foreground]）。 */
fun isAppInForegroundNow(): Boolean = PushSceneTracker.foreground.value
