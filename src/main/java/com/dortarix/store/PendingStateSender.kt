package com.dortarix.store

import com.dortarix.store.interfaces.OnStateListener
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend function object that tells one listener a task is pending, using a Pending state built
 * from its package name and title.
 */
internal class PendingStateSender(
    private val onStateListener: OnStateListener,
    private val task: UpdateService.Task
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onStateListener.onStateChanged(UpdateService.State.Pending(task.packageName, task.title))
    }
}
