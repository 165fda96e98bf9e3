/*
 * Maps an API blacklist entry to its UI row, renaming userId to userID.
 */
package com.telravo.app.features.contacts

import com.telravo.app.api.model.BlackInfoItem

internal fun BlackInfoItem.toUI(): BlacklistItemUI =
    BlacklistItemUI(
        userID = userId,
        nickname = nickname,
        portrait = portrait
    )
