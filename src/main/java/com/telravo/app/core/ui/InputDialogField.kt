/*
 * Describes one dialog input: key, current text, hint, line mode, length cap and keyboard.
 */
package com.telravo.app.core.ui

data class InputDialogField(
  val key: String,
  val value: String,
  val placeholder: String = "",
  val singleLine: Boolean = true,
  val maxLength: Int = 200,
  val keyboard: InputDialogKeyboard = InputDialogKeyboard.Text
)
