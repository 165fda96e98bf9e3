/*
 * An in-memory flag lives in an object field, so it is back to false whenever the process
 * restarts.
 */
package com.telravo.app.core.ui.guest

/** 本进程内是否已展示过欢迎弹窗 */
object GuestWelcomeState {
    var shownThisProcess = false
}
