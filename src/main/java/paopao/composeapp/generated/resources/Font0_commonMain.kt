/*
 * Declares each font as a lazily created FontResource on Res.font, holding one unqualified item
 * whose path is MD plus "font/" and a file name. The collector registers all four under their
 * names in a caller-supplied map. allFontResources calls it once, on first read, which also
 * triggers each property's lazy initializer.
 */
@file:OptIn(InternalResourceApi::class)

package paopao.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix; for example, noto_sans_sc_bold resolves to
 * "composeResources/paopao.composeapp.generated.resources/font/noto_sans_sc_bold.ttf".
 */
private const val MD: String = "composeResources/paopao.composeapp.generated.resources/"

/**
 * The first argument is the resource id with a "font:" prefix, and the empty qualifier set means
 * there is a single variant with no qualifiers.
 */
internal val Res.font.LICENSE_NotoSansSC: FontResource by lazy {
      FontResource("font:LICENSE_NotoSansSC", setOf(
        ResourceItem(setOf(), "${MD}font/LICENSE-NotoSansSC.txt", -1, -1),
      ))
    }

internal val Res.font.noto_sans_sc_bold: FontResource by lazy {
      FontResource("font:noto_sans_sc_bold", setOf(
        ResourceItem(setOf(), "${MD}font/noto_sans_sc_bold.ttf", -1, -1),
      ))
    }

internal val Res.font.noto_sans_sc_medium: FontResource by lazy {
      FontResource("font:noto_sans_sc_medium", setOf(
        ResourceItem(setOf(), "${MD}font/noto_sans_sc_medium.ttf", -1, -1),
      ))
    }

internal val Res.font.noto_sans_sc_regular: FontResource by lazy {
      FontResource("font:noto_sans_sc_regular", setOf(
        ResourceItem(setOf(), "${MD}font/noto_sans_sc_regular.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // put overwrites on a repeated key, so each name maps to exactly one resource, and reading each
  // property here creates its lazy value.
  map.put("LICENSE_NotoSansSC", Res.font.LICENSE_NotoSansSC)
  map.put("noto_sans_sc_bold", Res.font.noto_sans_sc_bold)
  map.put("noto_sans_sc_medium", Res.font.noto_sans_sc_medium)
  map.put("noto_sans_sc_regular", Res.font.noto_sans_sc_regular)
}
