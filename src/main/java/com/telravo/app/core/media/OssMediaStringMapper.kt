/*
 * Sends Coil string data through OssMediaUrl.preferDirect and returns null for unchanged strings,
 * so Coil leaves them alone.
 */
package com.telravo.app.core.media

import coil3.map.Mapper
import coil3.request.Options

internal class OssMediaStringMapper : Mapper<String, String> {

    override fun map(data: String, options: Options): String? {
        val mapped = OssMediaUrl.preferDirect(data)
        return mapped.takeUnless { it == data }
    }
}
