package com.telravo.app.features.chat.editor

/**
 * 编辑器当前激活的工具。
 */
enum class EditorTool { Brush, Sticker, Text, Crop, Mosaic }
