/*
 * Wraps a value with a SUCCESS, ERROR or LOADING status, plus an optional code, message and
 * headers, and is built through the companion factories. hasBeenRead lets a consumer take the data
 * once through getDataIfNotHandled, while peekData reads it without marking it. fromResource
 * rebuilds a resource with the same status, either keeping its data or replacing it with a
 * lambda's result.
 */
package net.dormebex.data.repository.resource

import okhttp3.Headers

/**
 * A generic class for holding a value with its loading status.
 */
class Resource<T>(
    val status: Status,
    val data: T,
    val cachedValue: Boolean = false,
    val lastLoadingStepReached: Boolean = true,
    val code: Int? = 200,
    val message: String? = null,
    val headers: Headers? = null
) {
    /**
     * Set to true by the first getDataIfNotHandled call and never reset; the private setter keeps
     * outside code from clearing it.
     */
    var hasBeenRead = false
        private set

    /**
     * Hands out data only once: the first call returns it and marks the resource read, and later
     * calls return null. A null return can also mean the data itself was null.
     */
    fun getDataIfNotHandled(): T? {
        return if (hasBeenRead) {
            null
        } else {
            hasBeenRead = true
            data
        }
    }
    
    /**
     * Reads data without touching hasBeenRead, so it does not affect a later getDataIfNotHandled
     * call.
     */
    fun peekData(): T = data

    companion object {

        /**
         * Keeps status, data, code and message. SUCCESS gets code 200 and keeps the headers. In
         * every branch cachedValue and lastLoadingStepReached fall back to their defaults.
         */
        fun <T> fromResource(resource: Resource<out T>) =
            when (resource.status) {
                Status.SUCCESS -> success(
                    resource.data,
                    resource.headers
                )
                Status.ERROR -> error(
                    resource.code,
                    resource.message ?: "",
                    resource.data
                )

                Status.LOADING -> loading(resource.data)
            }


        /**
         * Maps status like the other overload, but takes the data from the lambda. The lambda is
         * called once in whichever branch runs, so a caller can convert the payload type while
         * keeping status, code and message.
         */
        fun <T, D> fromResource(resource: Resource<out T>, data: () -> D) =
            when (resource.status) {
                Status.SUCCESS -> success(
                    data(),
                    resource.headers
                )
                Status.ERROR -> error(
                    resource.code,
                    resource.message ?: "",
                    data()
                )

                Status.LOADING -> loading(data())
            }

        /**
         * Builds a successful, non-cached, final-step resource with code 200 and no headers.
         */
        fun <T> successDataOnly(data: T? = null) =
            Resource(
                Status.SUCCESS, data, false, true
            )

        fun <T> success(
            data: T? = null,
            headers: Headers? = null,
            isCachedValue: Boolean = false,
            isLastLoadingStepReached: Boolean = true
        ): Resource<T?> =
            Resource(
                Status.SUCCESS,
                data,
                isCachedValue,
                isLastLoadingStepReached,
                200,
                headers = headers
            )

        /**
         * Code may be null. cachedValue stays false and lastLoadingStepReached true from the
         * constructor defaults.
         */
        fun <T> error(
            code: Int?,
            msg: String,
            data: T? = null
        ): Resource<T?> {
            return Resource(
                status = Status.ERROR,
                data = data,
                code = code,
                message = msg
            )
        }

        fun <T> loading(data: T? = null) =
            Resource(
                status = Status.LOADING,
                data = data,
                code = 200,
                message = null
            )

    }
}
