/*
 * Opens the deal detail screen for a post, passing "circle" as the second argument; it does
 * nothing when no non-blank deal id is found.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen

internal class OpenDealFromPostAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        // A null or blank nested dealId falls back to post.relationId.
        val relationDealId = post.relation?.deal?.dealId?.takeIf { it.isNotBlank() } ?: post.relationId
        if (relationDealId.isNotBlank()) {
            navigator.push(GroupBuyDealDetailScreen(relationDealId, "circle"))
        }
    }
}
