/*
 * A no-argument callback that pushes the forward screen for the captured post onto the Voyager
 * navigator stack.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.CirclePostForwardScreen

internal class ForwardPostAction(
    private val navigator: Navigator,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        navigator.push(CirclePostForwardScreen(post))
    }
}
