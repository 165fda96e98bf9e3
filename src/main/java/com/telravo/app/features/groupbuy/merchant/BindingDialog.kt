/*
 * Two-value enum, REJECT or RELEASE, visible only inside this module.
 */
package com.telravo.app.features.groupbuy.merchant

internal enum class BindingDialog { REJECT, RELEASE }
