/*
 * Holds image picker options with defaults: at most 9 selections, images and videos allowed,
 * confirm label "发送", duration badge and original toggle shown, no rationale, original mode off.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import com.telravo.app.features.chat.widgets.picker.PickerOriginalMode

data class WxPickerConfig(
    val maxSelectCount: Int = 9,
    val allowVideo: Boolean = true,
    val allowImage: Boolean = true,
    val confirmText: String = "发送",
    val showDurationBadge: Boolean = true,
    val showOriginalToggle: Boolean = true,
    val rationale: String? = null,
    val originalMode: PickerOriginalMode = PickerOriginalMode.OFF
)
