/*
 * Discount-range filter choices, each pairing a key with its display label.
 */
package com.telravo.app.features.groupbuy

private enum class GroupBuyDiscountOption(val key: String, val label: String) {
    ALL("", "不限"),
    UNDER3("under3", "3折以下"),
    FROM3TO5("3to5", "3-5折"),
    FROM5TO7("5to7", "5-7折"),
}
