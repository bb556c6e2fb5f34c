/*
 * Builds the API service that the data layer uses, on top of Retrofit. The init block reads the
 * base URL from a string resource, takes Gson from GsonBuilderFactory and the OkHttp client from
 * OkHttpClientFactory, then generates the DormebexNetworkService implementation. The companion
 * passes this constructor to SingletonHolder and also holds the marker header that the client's
 * interceptor looks for.
 */
package net.dormebex.data.network

import android.content.Context
import com.google.gson.Gson
import com.dormebex.data.R
import com.tallevio.kotlin.singleton_holder.SingletonHolder
import net.dormebex.data.network.service.DormebexNetworkService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DormebexNetworkFramework(context: Context) {
    val dormebexService: DormebexNetworkService

    companion object : SingletonHolder<DormebexNetworkFramework, Context>(::DormebexNetworkFramework) {

        const val REQ_AUTH_HEADER = "REQ_AUTH_HEADER: true"
        const val REQ_AUTH_HEADER_KEY = "REQ_AUTH_HEADER"
    }

    init {
        val gson: Gson = GsonBuilderFactory.getGson()
        val baseUrl = context.getString(R.string.apiEndpoint)
        //create Retrofit
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClientFactory.createLoginOkHttpClient(context))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        // Assigned once here, so the interceptors and base URL are fixed for this instance's
        // lifetime.
        dormebexService = retrofit.create(DormebexNetworkService::class.java)
    }
}
