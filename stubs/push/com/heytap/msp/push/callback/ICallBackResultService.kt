// Stand-in for the OPPO (heytap msp) push SDK's result callback (com.heytap.msp.push, not served),
// written from OppoPushService's overrides.
package com.heytap.msp.push.callback

interface ICallBackResultService {
    fun onRegister(responseCode: Int, registerID: String?)
    fun onUnRegister(responseCode: Int)
    fun onSetPushTime(responseCode: Int, pushTime: String?)
    fun onGetPushStatus(responseCode: Int, status: Int)
    fun onGetNotificationStatus(responseCode: Int, status: Int)
    fun onError(responseCode: Int, msg: String?)
}
