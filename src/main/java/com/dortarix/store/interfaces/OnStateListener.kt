/*
 * Single-method callback receiving an UpdateService state, usable as a Kotlin lambda.
 */
package com.dortarix.store.interfaces

import com.dortarix.store.UpdateService

fun interface OnStateListener {
    fun onStateChanged(state: UpdateService.State)
}
