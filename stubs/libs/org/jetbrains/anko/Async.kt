// Stand-in for Anko's doAsync (org.jetbrains.anko): runs the task on a background executor.
package org.jetbrains.anko

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable).apply { isDaemon = true }
}

/**
 * Runs [task] with the caller as receiver on a background thread. As in Anko, an exception
 * thrown by the task is printed, not rethrown.
 */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = backgroundExecutor.submit<Unit> {
    try {
        task()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
