/*
 * Keyboard types a dialog field can request: text, number or phone.
 */
package com.telravo.app.core.ui

enum class InputDialogKeyboard { Text, Number, Phone }
