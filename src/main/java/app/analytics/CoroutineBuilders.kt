package app.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A piece of suspending work that a screen starts in one of its scopes. */
abstract class SuspendTask {
    abstract suspend fun run()
}

/** Starts a task in a scope (launch and startJob are the same). */
object CoroutineBuilders {
    @JvmStatic
    fun launch(scope: CoroutineScope, task: SuspendTask): Job = scope.launch { task.run() }

    @JvmStatic
    fun startJob(scope: CoroutineScope, task: SuspendTask): Job = launch(scope, task)
}
