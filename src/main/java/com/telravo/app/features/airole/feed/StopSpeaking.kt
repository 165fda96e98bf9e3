/*
 * Thin wrapper that hands straight to RoleChatSessionModel.stopSpeaking with no conditions.
 */
package com.telravo.app.features.airole.feed

// 只打断"正在说的 TTS",不导航、不断开会话。
private fun stopSpeaking(chatModel: RoleChatSessionModel) {
    chatModel.stopSpeaking()
}
