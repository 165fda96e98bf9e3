/*
 * Names the three states of voice recording: recording, cancel and text.
 */
package com.telravo.app.features.chat.widgets

enum class VoiceRecordState{RECORDING,CANCEL,TEXT}
