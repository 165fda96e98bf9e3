/*
 * Click handler object that passes its fixed tab type to the selection callback.
 */
package com.telravo.app.features.profile.favorites

internal class FavoriteTypeTabClick(val onTypeSelected: (String) -> Unit, val type: String) : () -> Unit {
    override fun invoke() {
        onTypeSelected(type)
    }
}
