// Stand-in for the vivo push SDK's exception (com.vivo.push, not served).
package com.vivo.push.util

class VivoPushException(message: String) : Exception(message)
