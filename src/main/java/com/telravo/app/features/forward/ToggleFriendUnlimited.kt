/*
 * Captures a single friend target so that a no-argument click can call toggleTargetUnlimited for
 * it.
 */
package com.telravo.app.features.forward

/** 切换好友无限转发 */
private class ToggleFriendUnlimited(private val screenModel: ForwardScreenModel, private val target: ForwardTarget.Friend) : () -> Unit {
    override fun invoke() {
        screenModel.toggleTargetUnlimited(target)
    }
}
