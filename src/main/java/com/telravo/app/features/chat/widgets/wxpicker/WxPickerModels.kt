/*
 * Converts a WxAsset into a PhotoItem, carrying over the original-quality flag.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import com.telravo.app.features.chat.widgets.picker.PhotoItem

/**
 * Arguments are positional, so their order must match PhotoItem's constructor.
 */
fun WxAsset.toPhotoItem(isOriginal: Boolean = false): PhotoItem = PhotoItem(
    id,
    type,
    durationMs,
    isOriginal
)
