package net.dormebex.data.repository.resource

import okhttp3.Headers

/**
 * Runs the network call as a suspend function: after asSuspendFunction() returns, result holds the
 * success with its data or the error with its code and message.
 */
abstract class BaseSuspendResource<ResultType, AppType> : BaseResource<ResultType, AppType>() {

    lateinit var result: Resource<AppType?>
        private set

    @Suppress("UNCHECKED_CAST")
    override fun init(): BaseSuspendResource<ResultType, AppType?> = this as BaseSuspendResource<ResultType, AppType?>

    suspend fun asSuspendFunction(): BaseSuspendResource<ResultType, AppType> {
        fetchFromNetwork()
        return this
    }

    override suspend fun onSuccess(data: AppType?, headers: Headers) {
        super.onSuccess(data, headers)
        result = Resource.success(data, headers)
    }

    override suspend fun onError(code: Int?, msg: String?, data: AppType?) {
        super.onError(code, msg, data)
        result = Resource.error(code, msg ?: "", data)
    }
}
