/*
 * Opens the group-buy deal detail for a post, choosing the deal id from the post's relation or its
 * relationId.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen

internal class OpenGroupBuyDealAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        // A non-blank relation dealId wins; a missing relation, deal or null or blank dealId falls
        // back to relationId, e.g. dealId "" with relationId "d7" opens "d7".
        val dealId = post.relation?.deal?.dealId.takeIf { !it.isNullOrBlank() } ?: post.relationId
        // When both ids are blank, nothing is pushed.
        if (dealId.isNotBlank()) {
            navigator.push(GroupBuyDealDetailScreen(dealId, "circle"))
        }
    }
}
