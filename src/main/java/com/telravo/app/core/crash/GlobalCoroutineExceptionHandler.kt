package com.telravo.app.core.crash

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A [CoroutineExceptionHandler] that handles uncaught exceptions from
 * coroutines instead of propagating them to the uncaught-exception handler.
 *
 * For non-fatal exceptions it:
 * 1. Logs the exception via [CrashLogger] for local-crash visibility.
 * 2. Reports it to Bugly.
 * 3. Replaces the current thread's uncaught-exception handler with a
 *    no-op so any subsequent exception on that thread is swallowed.
 *
 * Fatal JVM errors are ignored here.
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
            // Returns before logging or reporting and leaves the thread's handler unchanged.
            // OutOfMemoryError and StackOverflowError are both VirtualMachineErrors.
            return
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
        // over the default, so later uncaught exceptions on it are dropped.
        Thread.currentThread().uncaughtExceptionHandler = SILENT_HANDLER
    }

    companion object {
        private val SILENT_HANDLER = Thread.UncaughtExceptionHandler { _, e ->
            // Never throw from inside the handler; every exception is swallowed.
            if (e is OutOfMemoryError || e is StackOverflowError ||
                e is VirtualMachineError
            ) {
            }
        }
    }
}
