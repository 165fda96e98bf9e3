package com.telravo.app.features.forward

/**
 * Forwards the chosen tab to the screen model and keeps no state itself.
 */
private class SelectTabFunction(private val screenModel: ForwardScreenModel) : (ForwardTab) -> Unit {
    override fun invoke(p1: ForwardTab) {
        screenModel.selectTab(p1)
    }
}
