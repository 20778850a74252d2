/*
 * Sealed outcome: Success holds data, Error an optional exception and data.
 */
package com.dortarix.store.helpers

sealed interface Result<out T> {

    data class Success<out T>(val data: T) : Result<T>

    data class Error<out T>(val exception: Throwable? = null, val data: T? = null) : Result<T>

}
