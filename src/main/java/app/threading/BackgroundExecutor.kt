package app.threading

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs short tasks off the main thread on a shared pool of daemon threads. */
object BackgroundExecutor {
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "background-executor").apply { isDaemon = true }
    }

    @JvmStatic
    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
