/*
 * Time-range presets for filtering logs, each with its display label.
 */
package com.telravo.app.features.profile.settings

/**
 * 时间范围预设
 */
enum class LogTimePreset(val label: String) {
    ALL("全部时间"),
    LAST_7D("近7天"),
    LAST_30D("近30天"),
    LAST_90D("近3个月"),
    CUSTOM("自定义")
}
