/*
 * A no-argument callback fixed to one friend target, which it passes to toggleTarget on every
 * call.
 */
package com.telravo.app.features.forward

private class ToggleFriendTarget(private val screenModel: ForwardScreenModel, private val target: ForwardTarget.Friend) : () -> Unit {
    override fun invoke() {
        screenModel.toggleTarget(target)
    }
}
