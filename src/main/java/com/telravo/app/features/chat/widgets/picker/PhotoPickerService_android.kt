package com.telravo.app.features.chat.widgets.picker

/**
 * 拍相机归一化的最长边上限。
 */
private const val CAMERA_NORMALIZE_MAX_EDGE = 3000
