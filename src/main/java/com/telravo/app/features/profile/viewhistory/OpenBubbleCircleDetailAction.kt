/*
 * Behaves the same as OpenBubbleCircleAction: pushes a BubbleCircleScreen built from the bound
 * post's id onto the navigator.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.BubbleCircleScreen

internal class OpenBubbleCircleDetailAction(
    private val navigator: Navigator,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        navigator.push(BubbleCircleScreen(post.id))
    }
}
