/*
 * Adapts the detail-opening callback to an index-taking handler; the index is ignored and the
 * bound post opens.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.api.model.CirclePostItem

private class OpenPostDetailAtIndex(
    private val openPostDetail: (CirclePostItem) -> Unit,
    private val post: CirclePostItem,
) : (Int) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") index: Int) {
        openPostDetail(post)
    }
}
