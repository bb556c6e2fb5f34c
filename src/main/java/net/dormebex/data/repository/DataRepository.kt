/*
 * Fetches firmware data over the network and turns it into app types. Each method builds a one-off
 * NetworkOnlyTranslatedSuspendResource whose createCall hits the shared service and whose
 * asAppType converts the body. It calls init() on that resource before asSuspendFunction() and
 * returns the resulting Resource. The companion exposes a singleton holder constructed with a
 * Context.
 */
package net.dormebex.data.repository

import android.content.Context
import com.tallevio.kotlin.singleton_holder.SingletonHolderWithInit
import net.dormebex.data.network.DormebexNetworkFramework
import net.dormebex.data.network.response.DataResponse
import net.dormebex.data.network.response.FirmwareVersionResponse
import net.dormebex.data.repository.model.FirmwareVersionModel
import net.dormebex.data.repository.resource.NetworkOnlyTranslatedSuspendResource
import net.dormebex.data.repository.resource.Resource
import okhttp3.ResponseBody
import retrofit2.Response

class DataRepository(val context: Context) {

    suspend fun getFirmwareList(): Resource<List<FirmwareVersionModel?>?> {
        val resource = object : NetworkOnlyTranslatedSuspendResource<DataResponse<List<FirmwareVersionResponse>>, List<FirmwareVersionModel?>?>() {
            override suspend fun createCall(): Response<DataResponse<List<FirmwareVersionResponse>>> {
                return DormebexNetworkFramework.getInstance(context).dormebexService.getFirmwareList()
            }

            // A null body or null data gives a null list rather than an empty one; each entry is
            // copied field by field into a FirmwareVersionModel.
            override fun asAppType(body: DataResponse<List<FirmwareVersionResponse>>?): List<FirmwareVersionModel?>? {
                return body?.data?.map { FirmwareVersionModel(it) }
            }

        }.init()
        return resource.asSuspendFunction().result
    }

    suspend fun getFirmwareFile(nodeId: Int, hardwareId: Int, build: Int): Resource<ByteArray?> {
        val resource = object : NetworkOnlyTranslatedSuspendResource<ResponseBody, ByteArray?>() {
            override suspend fun createCall(): Response<ResponseBody> {
                return DormebexNetworkFramework.getInstance(context).dormebexService.getFirmwareFile(nodeId.toString(), hardwareId.toString(), build.toString())
            }

            override fun asAppType(body: ResponseBody?): ByteArray? {
                // Reads the whole body into memory; use closes the stream even if reading throws,
                // and a null body yields null.
                return body?.byteStream()?.use { it.readBytes() }
            }

        }.init()
        return resource.asSuspendFunction().result
    }


    companion object : SingletonHolderWithInit<DataRepository, Context>(::DataRepository)
}
