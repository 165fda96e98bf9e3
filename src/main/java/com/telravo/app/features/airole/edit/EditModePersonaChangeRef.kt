/*
 * Forwards each persona edit to the screen model, which cuts it to 1000 chars.
 */
package com.telravo.app.features.airole.edit

/** 将人设输入转发给 [RoleEditScreenModel.onPersonaChange] */
internal class EditModePersonaChangeRef(private val receiver: RoleEditScreenModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.onPersonaChange(text)
    }
}
