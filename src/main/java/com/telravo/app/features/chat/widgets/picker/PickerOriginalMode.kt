package com.telravo.app.features.chat.widgets.picker

/**
 * 原图行为模式：
 *  - OFF     ：iOS 风格选择器的默认值
 *  - TOGGLE  ：原图开关可勾选
 *  - ALWAYS  ：强制原图
 */
enum class PickerOriginalMode {
    /**
     * Default used by IosStyleImagePickerSheet when the caller passes none.
     */
    OFF,
    TOGGLE,
    ALWAYS
}
