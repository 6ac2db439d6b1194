/*
 * Builds a Retrofit client for the channel API at AppConfig.baseUrl, with Gson turning the
 * channels.json answer into a list of RadioChannelData. getApiService builds a new Retrofit
 * instance on every call, and the key travels as the query parameter key.
 */
package network

import app.config.AppConfig
import com.melriria.radioportugalrfm.utilities.RadioChannelData
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object ApiClient {

    interface ApiService {
        // The station list: a JSON array of RadioChannelData
        @GET("channels.json")
        fun getChannelData(@Query("key") key: String): Call<List<RadioChannelData>?>
    }

    fun getApiService(): ApiService {
        return Retrofit.Builder()
            .baseUrl(AppConfig.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
