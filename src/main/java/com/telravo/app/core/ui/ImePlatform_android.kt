/*
 * On Android this flag is false, so KeyboardDismisser.dismiss only clears focus.
 */
package com.telravo.app.core.ui

val explicitImeHideRequired: Boolean = false
