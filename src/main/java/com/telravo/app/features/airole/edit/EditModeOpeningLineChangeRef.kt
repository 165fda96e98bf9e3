/*
 * Forwards each opening-line edit to the screen model, which cuts it to 255 chars.
 */
package com.telravo.app.features.airole.edit

/** 将开场白输入转发给 [RoleEditScreenModel.onOpeningLineChange] */
internal class EditModeOpeningLineChangeRef(private val receiver: RoleEditScreenModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.onOpeningLineChange(text)
    }
}
