package com.telravo.app.core.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** 视频录制的最长秒数。 */
const val VIDEO_MAX_DURATION_SECONDS = 15

/** 在当前组合中记住一个 [InAppCameraController]。 */
@Composable
fun rememberInAppCameraController(): InAppCameraController = remember { InAppCameraController() }
