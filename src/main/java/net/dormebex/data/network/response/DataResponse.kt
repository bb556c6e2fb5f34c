/*
 * Generic envelope for responses whose payload sits under a JSON "data" key.
 */
package net.dormebex.data.network.response

import com.google.gson.annotations.SerializedName

open class DataResponse<T>(
    @SerializedName("data") val data: T
)
