/*
 * Turns a finished forward into one toast and one back navigation.
 */
package com.telravo.app.features.forward



import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.core.ui.AppToast

/** 处理转发结果：成功/失败吐司 + 返回上一页 */
internal fun handleForwardResult(
    screenModel: ForwardScreenModel,
    navigator: Navigator,
    forwardResult: ForwardResult?,
) {
    // Success and error take the same steps and differ only in the text shown.
    when (val result = forwardResult) {
        is ForwardResult.Success -> {
            AppToast.show(result.targetName)
            screenModel.clearForwardResult()
            navigator.pop()
        }
        is ForwardResult.Error -> {
            AppToast.show(result.message)
            screenModel.clearForwardResult()
            navigator.pop()
        }
        // A null result means no outcome is pending, so no toast and no pop.
        null -> {}
    }
}
