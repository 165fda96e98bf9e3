/*
 * Forwards each name edit to the screen model, which cuts it to 50 chars.
 */
package com.telravo.app.features.airole.edit

/** 将名称输入转发给 [RoleEditScreenModel.onNameChange] */
internal class EditModeNameChangeRef(private val receiver: RoleEditScreenModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.onNameChange(text)
    }
}
