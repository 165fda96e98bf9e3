/*
 * Click handler that passes its captured post to the openPostDetail callback, the same as
 * OpenPostDetailItemOnClick.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.api.model.CirclePostItem

private class OpenPostDetailOnClick(
    private val openPostDetail: (CirclePostItem) -> Unit,
    private val post: CirclePostItem,
) : () -> Unit {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke() {
        openPostDetail(post)
    }
}
