/*
 * Gson fills these three integer fields of a firmware version reply by their exact JSON key names.
 */
package net.dormebex.data.network.response

import com.google.gson.annotations.SerializedName

data class FirmwareVersionResponse(
    @SerializedName("nodeId") val nodeId: Int,
    @SerializedName("hardwareId") val hardwareId: Int,
    @SerializedName("build") val build: Int
)
