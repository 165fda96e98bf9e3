/*
 * One scroll snapshot read by ScrollAnchorCollector. itemKey may be null.
 */
package com.telravo.app.features.shop.components

internal class ShopScrollSample(
    val viewportHeight: Int,
    val itemIndex: Int,
    val itemKey: String?,
    val scrollOffset: Int
)
