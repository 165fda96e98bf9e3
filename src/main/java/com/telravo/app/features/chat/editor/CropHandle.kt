package com.telravo.app.features.chat.editor

/**
 * 裁剪框当前被拖动的部件。
 */
enum class CropHandle { None, Move, TopLeft, TopRight, BottomLeft, BottomRight, Left, Top, Right, Bottom }
