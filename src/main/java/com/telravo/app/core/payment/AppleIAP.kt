/*
 * Purchase stub for Android: it ignores productId and always returns Failed.
 */
package com.telravo.app.core.payment

/**
 * 苹果内购入口。
 *
 * Android 上不支持，直接返回 [AppleIAPResult.Failed]。
 */
object AppleIAP {

    suspend fun purchase(productId: String): AppleIAPResult {
        return AppleIAPResult.Failed("苹果内购仅支持 iOS 设备")
    }
}
