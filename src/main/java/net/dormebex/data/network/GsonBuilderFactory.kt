/*
 * Supplies Gson for Retrofit's converter. Each getGson call builds a new default-configured Gson.
 */
package net.dormebex.data.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonBuilderFactory {
    private val builder: GsonBuilder
        get() = GsonBuilder()
    fun getGson(): Gson {
        return builder.create()
    }
}
