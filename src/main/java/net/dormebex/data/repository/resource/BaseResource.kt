/*
 * Runs one network call and routes its outcome to overridable hooks. Subclasses supply createCall
 * and asAppType. fetchFromNetwork passes a successful body through processBody, sort, asAppType
 * and filter before onSuccess, which by default hands it to persistOnCache. Failures other than
 * cancellation reach onError with a null payload instead of throwing.
 */
package net.dormebex.data.repository.resource

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import retrofit2.HttpException
import retrofit2.Response
import timber.log.Timber

abstract class BaseResource<ResultType, AppType> {

    open fun filter(body: AppType?): AppType? = body
    open fun sort(body: ResultType?): ResultType? = body
    open fun processBody(body: ResultType?): ResultType? = body
    abstract fun init(): BaseResource<ResultType, AppType?>
    protected abstract suspend fun createCall(): Response<ResultType>

    @Throws(IOException::class)
    abstract fun asAppType(body: ResultType?): AppType?

    protected open suspend fun onSuccess(data: AppType?, headers: Headers) {
        persistOnCache(data, headers)
    }

    protected open  suspend fun persistOnCache(data: AppType?, headers: Headers) {}

    protected open  suspend fun onError(code: Int?, msg: String?, data: AppType?) {}

    /**
     * Because onSuccess and the conversion hooks run inside the try, an IOException from asAppType
     * or a failing hook is reported as error -1.
     */
    protected suspend fun fetchFromNetwork() {
        try {
            val response = createCall()
            if (response.isSuccessful) {
                val preprocessedResponse = asAppType(sort(processBody(response.body())))
                val postFetchedBody = filter(preprocessedResponse)
                onSuccess(postFetchedBody, response.headers())
            } else {
                // The message is just the status code as text: a 404 gives onError(404, "404",
                // null), and only 401 and 403 also trigger onTokenExpired, which merely logs.
                onError(response.code(), response.code().toString(), null)
                if (response.code() == 401 || response.code() == 403) {
                    onTokenExpired()
                }
            }
        } catch (e: HttpException) {
            onError(e.code(), e.code().toString(), null)

            if (e.code() == 401 || e.code() == 403) {
                onTokenExpired()
            }
        } catch (e: CancellationException) {
            // The caller was cancelled: not a network error
            throw e
        } catch (e: Exception) {
            Timber.e(e, "Error executing network call")
            // General exception: report a generic error code
            onError(-1, "-1", null)
        }
    }

    private suspend fun onTokenExpired() {
        withContext(Dispatchers.Main) { Timber.w("Token expired response received, ignoring") }
    }
}
