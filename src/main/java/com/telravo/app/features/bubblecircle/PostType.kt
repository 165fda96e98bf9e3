/*
 * Three post kinds, each with a Chinese display label in label.
 */
package com.telravo.app.features.bubblecircle

enum class PostType(val label: String) { TEXT("文字"), IMAGE("图片"), VIDEO("视频") }
