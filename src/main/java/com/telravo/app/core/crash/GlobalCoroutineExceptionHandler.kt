package com.telravo.app.core.crash

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A [CoroutineExceptionHandler] that handles non-fatal uncaught exceptions
 * from coroutines instead of propagating them to the uncaught-exception handler.
 *
 * For non-fatal exceptions it:
 * 1. Logs the exception via [CrashLogger] for local-crash visibility.
 * 2. Reports it to Bugly.
 * 3. Replaces the current thread's uncaught-exception handler with one
 *    that hands every later exception on that thread to the default
 *    (global) handler.
 *
 * Fatal JVM errors are thrown on, so kotlinx.coroutines hands them to the
 * thread's uncaught-exception handler.
 */
class GlobalCoroutineExceptionHandler : CoroutineExceptionHandler {

    /**
     * Uses the CoroutineExceptionHandler key, so adding it to a context replaces any other handler
     * under that key.
     */
    override val key: CoroutineContext.Key<*> = CoroutineExceptionHandler

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Fatal JVM errors are not handled here
        if (exception is OutOfMemoryError ||
            exception is StackOverflowError ||
            exception is VirtualMachineError
        ) {
            // Thrown on before logging or reporting, leaving the thread's handler unchanged; the
            // global (default) handler logs and reports it. OutOfMemoryError and StackOverflowError
            // are both VirtualMachineErrors.
            throw exception
        }

        // Separate try blocks let a logger failure still reach Bugly.
        try {
            CrashLogger.log("Coroutine", exception)
        } catch (_: Throwable) {
            // Logger failure must never propagate
        }

        try {
            BuglyReporter.reportCaughtException(exception)
        } catch (_: Throwable) {
            // Reporter failure must never propagate
        }

        // Applies to whichever thread ran handleException. A thread's own handler takes precedence
        // over the default, so it passes later uncaught exceptions on to the default.
        Thread.currentThread().uncaughtExceptionHandler = PASS_ON_HANDLER
    }

    companion object {
        private val PASS_ON_HANDLER = Thread.UncaughtExceptionHandler { t, e ->
            // The global handler logs and reports it, and decides whether it goes further.
            Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(t, e)
        }
    }
}
