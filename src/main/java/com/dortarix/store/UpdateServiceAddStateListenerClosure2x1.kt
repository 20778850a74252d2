package com.dortarix.store

import com.dortarix.store.interfaces.OnStateListener
import kotlinx.coroutines.CoroutineScope

internal class UpdateServiceAddStateListenerClosure2x1(
    private val onStateListener: OnStateListener,
    private val task: UpdateService.CurrentTask
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        onStateListener.onStateChanged(task.lastState)
    }
}
