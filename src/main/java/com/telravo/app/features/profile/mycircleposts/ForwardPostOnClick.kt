/*
 * Click handler that, when invoked, pushes a CirclePostForwardScreen built from the captured post
 * onto the captured Voyager navigator.
 */
package com.telravo.app.features.profile.mycircleposts

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.CirclePostForwardScreen

private class ForwardPostOnClick(
    private val navigator: Navigator,
    private val post: CirclePostItem,
) : () -> Unit {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke() {
        // Each click pushes a new screen instance.
        navigator.push(CirclePostForwardScreen(post))
    }
}
