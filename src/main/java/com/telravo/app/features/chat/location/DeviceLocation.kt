package com.telravo.app.features.chat.location

/** 一个设备定位样本。 */
data class DeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float = 0f,
)
