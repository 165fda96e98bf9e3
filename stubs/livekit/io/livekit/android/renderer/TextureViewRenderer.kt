// Stand-in for LiveKit's TextureViewRenderer (io.livekit:livekit-android; the served AAR lacks its
// WebRTC base classes, so it is left out of the build), written from the app's calls: a plain
// TextureView that shows no video, since no media server is reached.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView

class TextureViewRenderer(context: Context) : TextureView(context) {
    fun setMirror(mirror: Boolean) {
        scaleX = if (mirror) -1f else 1f
    }

    /** Nothing is drawn, so nothing is held. */
    fun release() {}
}
