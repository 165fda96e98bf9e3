/*
 * Tab categories for the emoji panel: search, like, big and small.
 */
package com.telravo.app.features.chat.emoji

internal enum class TabKind { SEARCH, LIKE, BIG, SMALL }
