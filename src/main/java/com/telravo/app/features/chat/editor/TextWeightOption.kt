/*
 * Enumerates the four text weight choices: Default, Light, Medium and Bold.
 */
package com.telravo.app.features.chat.editor

enum class TextWeightOption { Default, Light, Medium, Bold }
