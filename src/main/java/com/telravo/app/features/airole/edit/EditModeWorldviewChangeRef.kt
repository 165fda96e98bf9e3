/*
 * Forwards each worldview edit to the screen model, which cuts it to 1000 chars.
 */
package com.telravo.app.features.airole.edit

/** 将世界观输入转发给 [RoleEditScreenModel.onWorldviewChange] */
internal class EditModeWorldviewChangeRef(private val receiver: RoleEditScreenModel) : (String) -> Unit {

    override fun invoke(text: String) {
        receiver.onWorldviewChange(text)
    }
}
