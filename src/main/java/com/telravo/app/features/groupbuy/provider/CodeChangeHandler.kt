/*
 * A function object that passes each code value it receives to the screen model's onCodeChange.
 */
package com.telravo.app.features.groupbuy.provider

private class CodeChangeHandler(private val model: GroupBuyProviderRegisterScreenModel) : (String) -> Unit {
    override fun invoke(value: String) {
        model.onCodeChange(value)
    }
}
