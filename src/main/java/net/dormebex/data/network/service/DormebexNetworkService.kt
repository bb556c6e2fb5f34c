/*
 * Retrofit suspend endpoints for listing firmware versions and downloading one firmware binary;
 * each sends the REQ_AUTH_HEADER header and returns the raw Response so callers can check the
 * status code.
 */
package net.dormebex.data.network.service

import net.dormebex.data.network.response.DataResponse
import net.dormebex.data.network.response.FirmwareVersionResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface DormebexNetworkService {


    @Headers("REQ_AUTH_HEADER: true")
    @GET("api/v1/firmware/list")
    suspend fun getFirmwareList(): Response<DataResponse<List<FirmwareVersionResponse>>>

    /**
     * Path segments are strings; the repository converts its Ints, so build 7 becomes "7".
     */
    @Headers("REQ_AUTH_HEADER: true")
    @GET("api/v1/firmware/{nodeId}/{hardwareId}/{build}/download")
    suspend fun getFirmwareFile(@Path("nodeId") nodeId: String, @Path("hardwareId") hardwareId: String,
                                @Path("build") build: String): Response<ResponseBody>
}
