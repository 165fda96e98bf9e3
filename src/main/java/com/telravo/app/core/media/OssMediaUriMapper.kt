/*
 * Does the same host rewrite for Coil Uri data: compares the Uri as text and builds a new Uri only
 * when the text changed, otherwise returns null.
 */
package com.telravo.app.core.media

import coil3.Uri
import coil3.map.Mapper
import coil3.request.Options
import coil3.toUri

internal class OssMediaUriMapper : Mapper<Uri, Uri> {

    override fun map(data: Uri, options: Options): Uri? {
        val url = data.toString()
        val mapped = OssMediaUrl.preferDirect(url)
        return mapped.takeUnless { it == url }?.toUri()
    }
}
