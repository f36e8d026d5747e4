/*
 * Runs Runnables and suspend blocks off the caller's thread, on the IO pool or the main thread,
 * either at once or after a delay. All the launches share one SupervisorJob, so a single destroy
 * call cancels the pending and running work from every method. Each body runs inside a try block,
 * and anything it throws is passed to ASCore.sendBug instead of reaching the coroutine machinery.
 */
package com.bririmex.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ASTask {

    /**
     * The parent of every launch. Because it is a SupervisorJob, one failing child does not cancel
     * its siblings or the job itself.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)

    @JvmStatic
    fun destroy() {
        // The job is a val and is never replaced. Once it is cancelled, every later call launches
        // under a cancelled parent and its body does not run.
        job.cancel(CancellationException("ASTask destroyed"))
    }

    @JvmStatic
    fun postToBackground(runnable: Runnable) {
        scope.launch {
            try {
                runnable.run()
            } catch (e: Throwable) {
                // Errors and other non-Exception throwables are wrapped, with the original kept as
                // the cause, so sendBug always receives an Exception.
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun postToBackgroundDelayed(runnable: Runnable, delayMillis: Long) {
        scope.launch {
            // The delay sits outside the try, so destroy during the wait ends the coroutine
            // without a report. A delayMillis of zero or less continues at once.
            delay(delayMillis)
            try {
                runnable.run()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun runUI(runnable: Runnable) {
        // A new scope on the shared job ties UI work to destroy. Dispatchers.Main queues the
        // runnable even when the caller is already on the main thread.
        CoroutineScope(job + Dispatchers.Main).launch {
            try {
                runnable.run()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun runUIDelayed(runnable: Runnable, delayMillis: Long) {
        CoroutineScope(job + Dispatchers.Main).launch {
            delay(delayMillis)
            try {
                runnable.run()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun postToBackground(block: suspend CoroutineScope.() -> Unit) {
        // The block can suspend and launch children in the receiver scope, and those children are
        // also cancelled by destroy.
        scope.launch {
            try {
                block()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun postToBackgroundDelayed(block: suspend CoroutineScope.() -> Unit, delayMillis: Long) {
        scope.launch {
            delay(delayMillis)
            try {
                block()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun runUI(block: suspend CoroutineScope.() -> Unit) {
        CoroutineScope(job + Dispatchers.Main).launch {
            try {
                block()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }

    @JvmStatic
    fun runUIDelayed(block: suspend CoroutineScope.() -> Unit, delayMillis: Long) {
        CoroutineScope(job + Dispatchers.Main).launch {
            delay(delayMillis)
            try {
                block()
            } catch (e: Throwable) {
                ASCore.sendBug(e as? Exception ?: RuntimeException("Unexpected throwable", e))
            }
        }
    }
}
