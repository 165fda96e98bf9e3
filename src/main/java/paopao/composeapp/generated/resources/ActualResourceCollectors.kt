/*
 * Builds name-to-resource lookup maps on Res, one per resource kind, each created on first read
 * and then cached by lazy. Drawable and font maps are filled by handing a fresh mutable map to a
 * collector function, while the string, string array and plural maps get no collector and stay
 * empty.
 */
@file:OptIn(InternalResourceApi::class)

package paopao.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
  val map = mutableMapOf<String, DrawableResource>()
  // The collector fills this map in place before it is returned as a read-only Map.
  _collectCommonMainDrawable0Resources(map)
  map
}

/**
 * No collector is called here, so this map and the next two are always empty.
 */
internal val Res.allStringResources: Map<String, StringResource> by lazy {
  val map = mutableMapOf<String, StringResource>()
  map
}

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
  val map = mutableMapOf<String, StringArrayResource>()
  map
}

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
  val map = mutableMapOf<String, PluralStringResource>()
  map
}

internal val Res.allFontResources: Map<String, FontResource> by lazy {
  val map = mutableMapOf<String, FontResource>()
  // Adds the four font entries, keyed by plain name without the "font:" prefix.
  _collectCommonMainFont0Resources(map)
  map
}
