/*
 * A callback that hands each target it receives to the screen model's removeTarget.
 */
package com.telravo.app.features.forward

private class RemoveTargetFunction(private val screenModel: ForwardScreenModel) : (ForwardTarget) -> Unit {
    override fun invoke(target: ForwardTarget) {
        screenModel.removeTarget(target)
    }
}
