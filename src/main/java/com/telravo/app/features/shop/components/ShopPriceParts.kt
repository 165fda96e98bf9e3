/*
 * Holds a price split into integer, fraction and suffix text.
 */
package com.telravo.app.features.shop.components

internal class ShopPriceParts(
    val integer: String,
    val fraction: String,
    val suffix: String
)
