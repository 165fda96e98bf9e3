/*
 * No-argument click callback that flips one forward target's selection in its screen model.
 */
package com.telravo.app.features.forward

/** 切换某个转发目标的选中状态（无参点击回调）。 */
internal class ToggleForwardTarget(
    private val screenModel: ForwardScreenModel,
    private val target: ForwardTarget,
) : () -> Unit {
    override fun invoke() {
        screenModel.toggleTarget(target)
    }
}
