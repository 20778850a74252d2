/*
 * Predicate for filtering update tasks that also emits a Cancel state for each task it selects. A
 * null packageName matches every task; otherwise only tasks with an equal package name match.
 */
package com.dortarix.store

internal class CancelTaskFilter(
    private val packageName: String?,
    private val service: UpdateService
) : (UpdateService.Task) -> Boolean {

    override fun invoke(it: UpdateService.Task): Boolean {
        return when (packageName) {
            null -> {
                // cancel all tasks
                service.emitState(UpdateService.State.Cancel(it.packageName, it.title))
                true
            }

            it.packageName -> {
                // cancel only the task for packageName
                service.emitState(UpdateService.State.Cancel(it.packageName, it.title))
                true
            }

            else -> {
                false
            }
        }
    }
}
