/*
 * Mutable record of the last anchored goods key and its offsets.
 */
package com.telravo.app.features.shop.components

internal class ShopScrollAnchor {
    var key: String? = null
    var offset: Int = 0
    var headerOffset: Int = 0
}
