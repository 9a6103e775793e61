/*
 * Describes the photo-list request for a Retrofit client, built by create, whose JSON replies Gson
 * turns into one map per photo.
 */
package garvidex.more.kotleng.wallppr_outdoors

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The system property unsplash.url overrides the default. Retrofit needs the base to end with '/'
 * so that the relative path photos is appended to it.
 */
private val BASE_URL = System.getProperty("unsplash.url", "https://api.unsplash.com/collections/289662/")


/**
 * Для формирования запросов
 */
interface ImgsApi {

    @GET("photos")
    fun getImgList(@Query("client_id") client_id: String, @Query("per_page") size: String): Call<List<HashMap<String, Any>>>


    companion object {
        /**
         * Интерфейс для получения списка url для картинок
         * @return Интерфейс взаимодействия с сервером
         */
        fun create(): ImgsApi {
            val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create()).build()
            return retrofit.create(ImgsApi::class.java)
        }
    }
}
