package com.telravo.app.core.push

/** Push 平台枚举。 */
enum class PushPlatform(val key: String) {
    OPPO("oppo"),        // OPPO / OnePlus / Realme
    XIAOMI("xiaomi"),    // 小米 / 红米
    HONOR("honor"),      // 荣耀
    HUAWEI("huawei"),    // 华为
    VIVO("vivo"),        // vivo
    /**
     * PushManager.platform never returns APPLE; it maps only Android vendors.
     */
    APPLE("apple"),      // iOS
}
