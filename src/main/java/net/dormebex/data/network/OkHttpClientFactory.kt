/*
 * Assembles the OkHttp client behind Retrofit. Resource flags and strings decide whether HTTP
 * Basic credentials are attached. Requests pass through the application interceptors in the order
 * they are added: logging first, then the API interceptor, then the auth interceptor when present.
 * As a result, the logged request is the one before the later two add their headers.
 */
package net.dormebex.data.network

import android.content.Context
import com.dormebex.data.R
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

object OkHttpClientFactory {

    fun createLoginOkHttpClient(context: Context): OkHttpClient {
        val logging = HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            override fun log(message: String) {
                Timber.tag("Retrofit").d(message)
            }
        })
        // BODY logs headers and full bodies of each request and response. Only the two headers
        // named below are masked.
        logging.level = HttpLoggingInterceptor.Level.BODY
        // keep credentials out of the request log
        logging.redactHeader("Authorization")
        logging.redactHeader("X-Access-Token")

        // This flag gates both whether the credentials are read and whether authInterceptor is
        // added at all. When it is false, the user and password stay empty and are never used.
        val hasBasicAuth = context.resources.getBoolean(R.bool.hasBasicAuth)

        var finalBasicAuthUser = ""
        var finalBasicAuthPassword = ""
        if (hasBasicAuth) {
            finalBasicAuthUser = context.resources.getString(R.string.basicAuthUser)
            finalBasicAuthPassword = context.resources.getString(R.string.basicAuthPass)
        }

        val authInterceptor = Interceptor { chain: Interceptor.Chain ->
            // include in all calls HTTP Basic auth encoding.
            val originalRequest = chain.request()
            val requestBuilder = originalRequest.newBuilder()
            // only authenticate on specific envs
            if (hasBasicAuth) {
                // header() replaces any existing Authorization value rather than adding a second
                // one. Credentials.basic Base64-encodes "user:password" after a "Basic " prefix.
                requestBuilder.header(
                    "Authorization", Credentials.basic(
                        finalBasicAuthUser,
                        finalBasicAuthPassword
                    )
                )
            }
            chain.proceed(requestBuilder.build())
        }

        val apiInterceptor = Interceptor { chain: Interceptor.Chain ->
            val originalRequest = chain.request()
            // addHeader appends, so a request that already carries a Content-Type ends up with
            // two.
            val requestBuilder = originalRequest.newBuilder()
                .addHeader(
                    "Content-Type",
                    "application/json"
                )
            // replace AUTH key
            val hasAuthHeaderKey = chain.request().header(
                DormebexNetworkFramework.REQ_AUTH_HEADER_KEY
            )
            // Only requests declaring the marker header get the token, for example through
            // REQ_AUTH_HEADER in @Headers.
            if (hasAuthHeaderKey != null) {
                val currentDbTokenValue = "YOUR_ACCESS_TOKEN"
                Timber.d("New header added: X-AUTH-TOKEN")
                // The marker is removed after the token is added, so the marker never reaches the
                // server.
                requestBuilder
                    .addHeader(
                        "X-Access-Token",
                        currentDbTokenValue
                    )
                    .removeHeader(DormebexNetworkFramework.REQ_AUTH_HEADER_KEY)
            }
            chain.proceed(requestBuilder.build())
        }


        // The order of the addInterceptor calls sets the order the interceptors run in, so
        // reordering them changes what gets logged.
        val client = OkHttpClient.Builder()
        client.addInterceptor(logging)
        client.addInterceptor(apiInterceptor)
        if (hasBasicAuth)
            client.addInterceptor(authInterceptor)
        return client.build()
    }

    private var TRUST_ALL_CERTS: X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }
}
