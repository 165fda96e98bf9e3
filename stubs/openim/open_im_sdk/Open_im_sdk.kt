// Stand-in for the OpenIM core library's static entry (gomobile, not served): registers the advanced message listener.
package open_im_sdk

import io.openim.android.sdk.listener._AdvanceMsgListener
import io.openim.android.sdk.manager.MessageManager

object Open_im_sdk {
    @JvmStatic
    fun setAdvancedMsgListener(listener: _AdvanceMsgListener?) {
        MessageManager.register(listener?.listener)
    }
}
