/*
 * Suspend function object that replays a current task's last recorded state to one listener when
 * invoked.
 */
package com.dortarix.store

import com.dortarix.store.interfaces.OnStateListener
import kotlinx.coroutines.CoroutineScope

internal class LastStateSender(
    private val onStateListener: OnStateListener,
    private val currentTask: UpdateService.CurrentTask
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onStateListener.onStateChanged(currentTask.lastState)
    }
}
