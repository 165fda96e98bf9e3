/*
 * A tab callback that passes the chosen tab to the screen model's selectTab.
 */
package com.telravo.app.features.forward

private class SelectTabFunction(private val screenModel: ForwardScreenModel) : (ForwardTab) -> Unit {
    override fun invoke(tab: ForwardTab) {
        screenModel.selectTab(tab)
    }
}
