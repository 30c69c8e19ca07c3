/*
 * Wraps an outcome as either data or an error message; success means no error is set.
 */
package com.allalin.signage.model

sealed class IResult<T>(val data: T?, val error: String?) {
    class Data<T>(data: T? = null) : IResult<T>(data, null)
    class Error<T>(error: String) : IResult<T>(null, error)

    var loading: Boolean = false

    val success: Boolean get() = error == null
}
