/*
 * Pairs one image URL with the CirclePostItem it belongs to.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CirclePostItem

internal data class FlatImage(val imageUrl: String, val post: CirclePostItem)
