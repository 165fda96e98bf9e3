package com.telravo.app.features.profile.mycircleposts

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen

private class OpenCircleDealDetail(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        // Prefer the related deal's id and fall back to the post's relation id.
        val id = post.relation?.deal?.dealId?.takeIf { it.isNotBlank() } ?: post.relationId
        // If both ids are null or blank, nothing opens.
        if (!id.isNullOrBlank()) {
            // The source tag marks the detail as opened from circle posts.
            navigator.push(GroupBuyDealDetailScreen(dealId = id, source = "circle"))
        }
    }
}
