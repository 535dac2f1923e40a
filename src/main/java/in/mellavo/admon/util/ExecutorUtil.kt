/*
 * Runs suspend blocks as coroutines. IO work goes on a dispatcher capped at four parallel
 * coroutines, and other work on a Default dispatcher capped at two. Both scopes use SupervisorJob,
 * so one failing child does not cancel its siblings. Routine tasks instead get a fresh Default
 * scope per call, and the returned Job is the only handle for stopping them.
 */
package `in`.mellavo.admon.util

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ExecutorUtil {
    // Dispatchers
    private val limitedThreadPoolContext: CoroutineDispatcher =
        Dispatchers.Default.limitedParallelism(2)
    private val limitedIOThreadPoolContext: CoroutineDispatcher =
        Dispatchers.IO.limitedParallelism(4)

    // Coroutine scopes
    private val ioScope: CoroutineScope =
        CoroutineScope(limitedIOThreadPoolContext + SupervisorJob())
    private val defaultScope: CoroutineScope =
        CoroutineScope(limitedThreadPoolContext + SupervisorJob())

    // IO tasks
    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job = ioScope.launch(block = block)

    // Runnables
    fun launchDefault(
        block: suspend CoroutineScope.() -> Unit, onError: (Exception) -> Unit = {}
    ): Job = defaultScope.launch {
        try {
            block()
        } catch (e: Exception) {
            // Cancellation exceptions are also caught here and reach onError, unlike in the
            // scheduling methods.
            onError(e)
        }
    }

    // Trailing-lambda form; errors are dropped as with the default onError.
    fun launchDefault(block: suspend CoroutineScope.() -> Unit): Job = launchDefault(block, {})

    // Scheduled tasks
    fun scheduleTask(
        runnable: suspend () -> Unit, delayMillis: Long, onError: (Exception) -> Unit = {}
    ): Job = defaultScope.launch {
        try {
            delay(delayMillis)
            runnable()
        } catch (e: Exception) {
            // Cancelling during the delay or the run ends the coroutine quietly instead of
            // reporting it.
            if (e is CancellationException) return@launch
            onError(e)
        }
    }

    // Routine Scheduled tasks
    fun scheduleRoutineTask(
        runnable: suspend () -> Unit, delayMillis: Long, onError: (Exception) -> Unit = {}
    ): Job = CoroutineScope(Dispatchers.Default).launch {
        try {
            while (isActive) {
                // The first run happens at once, with no initial delay.
                runnable()
                // The wait starts after each run ends, so a 200 ms run with delayMillis 1000
                // repeats roughly every 1200 ms.
                delay(delayMillis)
            }
        } catch (e: Exception) {
            if (e is CancellationException) return@launch
            // A failing run stops the loop for good after being reported.
            onError(e)
        }
    }
}
