// Stand-in for the OpenIM Android SDK (not served): the history view kinds; the stand-in serves History only.
package io.openim.android.sdk.enums

object ViewType {
    const val History = 0
    const val Search = 1
}
