/*
 * A no-argument callback bound to one conversation target. Each call runs toggleTargetUnlimited
 * for that captured target.
 */
package com.telravo.app.features.forward

/** 切换会话无限转发 */
private class ToggleConversationUnlimited(private val screenModel: ForwardScreenModel, private val target: ForwardTarget.Conversation) : () -> Unit {
    override fun invoke() {
        screenModel.toggleTargetUnlimited(target)
    }
}
