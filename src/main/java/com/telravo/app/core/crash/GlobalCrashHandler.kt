package com.telravo.app.core.crash

import android.os.Looper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Global crash safety net. Every uncaught exception is written to a local log
 * and reported to Bugly; only fatal JVM errors and main-thread errors are passed
 * on to the previously installed default [Thread.UncaughtExceptionHandler].
 */
object GlobalCrashHandler {

    private var installed = false
    private var oldDefaultHandler: Thread.UncaughtExceptionHandler? = null

    fun install() {
        if (installed) return
        installed = true
        doInstall()
    }

    fun reinstall() {
        installed = false
        // Runs even when already installed. If the current default is a handler from an earlier
        // install, it becomes oldDefaultHandler, so a fatal error passes through both layers.
        doInstall()
    }

    private fun doInstall() {
        // Save the existing default handler; it is chained to for fatal and main-thread errors only.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        oldDefaultHandler = previousHandler
        // Returning only skips the previous handler. The throwing thread has already unwound and
        // still terminates.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            CrashLogger.log(e)
            BuglyReporter.reportCaughtException(e)
            if (!isFatalError(e) && t !== Looper.getMainLooper().thread) {
                // Non-fatal errors off the main thread: do NOT propagate.
                return@setDefaultUncaughtExceptionHandler
            }
            // Fatal errors (OOM, StackOverflow, VM error) and main-thread errors: hand over to the
            // previous handler.
            previousHandler?.uncaughtException(t, e)
        }
    }

    private fun isFatalError(t: Throwable): Boolean {
        return t is OutOfMemoryError ||
            t is StackOverflowError ||
            t is VirtualMachineError
    }

    /**
     * Creates a [CoroutineExceptionHandler] that logs per-coroutine errors
     * without crashing the process.
     */
    fun coroutineHandler(): CoroutineExceptionHandler {
        // Unlike GlobalCoroutineExceptionHandler, this logs fatal errors too and never changes the
        // thread's handler.
        return object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                CrashLogger.log("Coroutine", exception)
                BuglyReporter.reportCaughtException(exception)
            }
        }
    }
}
