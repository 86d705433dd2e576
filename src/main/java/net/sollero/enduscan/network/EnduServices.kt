package net.sollero.enduscan.network

import android.os.Handler
import android.os.Looper

import okhttp3.Credentials
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

import net.sollero.enduscan.BaseApp
import net.sollero.enduscan.R
import net.sollero.enduscan.model.EditionResponse
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.model.OperatorResponse
import net.sollero.enduscan.model.ScanResponse

/**
 * The REST calls of the timing server. Every call carries the Basic credentials that are on
 * BaseApp.instance.
 */
interface EnduServices {
    /** The operator whose credentials are sent. */
    @GET("api/operators/me")
    fun getOperator(): Call<OperatorResponse>

    @GET("api/editions/{id}")
    fun getEdition(@Path("id") id: Long): Call<EditionResponse>

    @GET("api/operators/{operatorId}/editions/{editionId}/locations")
    fun getLocations(@Path("operatorId") operatorId: Long, @Path("editionId") editionId: Long): Call<ArrayList<LocationsReloadedResponse>>

    @GET("api/locations/{locationId}/operators/{operatorId}/scans")
    fun getScans(@Path("locationId") locationId: Long, @Path("operatorId") operatorId: Long): Call<ArrayList<ScanResponse>>

    /** A scan without id is new and gets one from the server; with an id it replaces that scan. */
    @PUT("api/scans")
    fun putScan(@Body scan: ScanResponse): Call<ScanResponse>

    /**
     * The reply body is not read.
     */
    @DELETE("api/scans/{id}")
    fun deleteScan(@Path("id") id: Long): Call<Void>

    companion object {
        // Each call builds a new client and a new service.
        fun create(): EnduServices {
            val client = OkHttpClient.Builder()
                .addInterceptor { chain ->
                    val credentials = Credentials.basic(BaseApp.instance.username, BaseApp.instance.pw)
                    // header replaces any Authorization header that is already on the request.
                    chain.proceed(chain.request().newBuilder().header("Authorization", credentials).build())
                }
                .build()
            val mainHandler = Handler(Looper.getMainLooper())
            // Retrofit requires the base URL to end in "/". The relative paths above, such as
            // "api/scans", are resolved under it.
            return Retrofit.Builder()
                .baseUrl(BaseApp.instance.getString(R.string.server_url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Replies are handed to the callers on the main thread, as on a device.
                .callbackExecutor { mainHandler.post(it) }
                .build()
                .create(EnduServices::class.java)
        }
    }
}
