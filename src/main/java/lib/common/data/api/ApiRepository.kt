/*
 * fetch is the only path to the server: it joins the bundle's host and the path, adds api_key and
 * each non-null parameter as a query string, runs a blocking OkHttp call and parses the body as
 * AppResult of the model class. appInfo, home, list and tracksOf only choose path, parameters and
 * model. A host and path that form no http URL give STATUS_NO_BUNDLE, a thrown exception
 * STATUS_NETWORK_ERROR, and a body that is not a JSON object the HTTP code.
 */
package lib.common.data.api

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.music.base.entity.AppResult
import com.music.base.entity.BaseEntity
import com.music.data.model.AlbumModel
import com.music.data.model.AppUpdateModel
import com.music.data.model.ArtistModel
import com.music.data.model.GenreModel
import com.music.data.model.HomeModel
import com.music.data.model.TrackModel
import iptv.shared.data.request.PlacementId
import lib.common.data.storage.SharedPrefStorage
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * HTTP client of the bundle's music server. Every call answers {"status", "msg", "datas": [...]}
 * and is made on the caller's thread; failures come back as a result with the error status.
 */
class ApiRepository(private val prefs: SharedPrefStorage) {
    /**
     * One client for all calls, allowing 10 seconds to connect and 20 to read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    private val gson = Gson()

    /**
     * Read fresh on each call, so a stored change of host or key applies to the next request.
     */
    fun bundleConfig() = BundleConfig(prefs)

    fun <T> fetch(path: String, params: Map<String, Any?>, model: Class<T>): AppResult<T> {
        val config = bundleConfig()
        val url = (config.urlHost() + path).toHttpUrlOrNull()?.newBuilder()
            ?: return AppResult(STATUS_NO_BUNDLE, "no bundle")
        url.addQueryParameter("api_key", config.apiKey())
        // Null values are left out and others use toString, e.g. offset 20 becomes offset=20.
        params.forEach { (key, value) -> if (value != null) url.addQueryParameter(key, value.toString()) }
        return try {
            // use closes the response once the body is read.
            client.newCall(Request.Builder().url(url.build()).build()).execute().use { response ->
                val body = response.body?.string() ?: ""
                val type = TypeToken.getParameterized(AppResult::class.java, model).type
                val result: AppResult<T>? = try {
                    // Only a JSON object is parsed; an array, plain text or malformed JSON gives
                    // null.
                    if (JsonParser.parseString(body).isJsonObject) gson.fromJson(body, type) else null
                } catch (e: Exception) {
                    null
                }
                when {
                    // An unparseable body yields the HTTP code and reason, e.g. 502 with its
                    // message.
                    result == null -> AppResult(response.code, response.message)
                    // An HTTP failure whose body still says 200 takes the HTTP code, e.g. 500, so
                    // isResultOnlineOk turns false.
                    !response.isSuccessful && result.status == AppResult.STATUS_OK -> result.apply { status = response.code }
                    else -> result
                }
            }
        } catch (e: Exception) {
            // A timeout or I/O error becomes -1 with the exception's message.
            AppResult(STATUS_NETWORK_ERROR, e.message)
        }
    }

    fun appInfo(placementId: PlacementId) =
        fetch("api/app_info", mapOf("placement_id" to placementId.id), AppUpdateModel::class.java)

    fun home() = fetch("api/home", emptyMap(), HomeModel::class.java)

    /**
     * A list of one kind (see TYPE_*), from a source (1 trending, 2 newest), of a media type,
     * filtered by a query, one page at a time.
     */
    fun <T> list(type: Int, source: Int, mediaType: String, query: String, offset: Int, limit: Int): AppResult<T> {
        // The cast is unchecked: T must match the class the type picks, e.g. AlbumModel for
        // TYPE_ALBUMS; TYPE_TRACKS, TYPE_SEARCH and other values parse as TrackModel.
        @Suppress("UNCHECKED_CAST")
        val model = when (type) {
            TYPE_GENRES -> GenreModel::class.java
            TYPE_ARTISTS -> ArtistModel::class.java
            TYPE_ALBUMS -> AlbumModel::class.java
            else -> TrackModel::class.java
        } as Class<T>
        return fetch("api/list", mapOf("type" to type, "source" to source, "media_type" to mediaType,
            "q" to query, "offset" to offset, "limit" to limit), model)
    }

    /**
     * The tracks of an album, an artist or a genre.
     */
    fun tracksOf(entity: BaseEntity, offset: Int, limit: Int): AppResult<TrackModel> {
        // The parameter name follows the entity's class; other entities get -1 without a request.
        val key = when (entity) {
            is AlbumModel -> "album_id"
            is ArtistModel -> "artist_id"
            is GenreModel -> "genre_id"
            else -> return AppResult(STATUS_NETWORK_ERROR, "no tracks for $entity")
        }
        return fetch("api/tracks", mapOf(key to entity.id, "offset" to offset, "limit" to limit), TrackModel::class.java)
    }

    companion object {
        /**
         * Negative, so they never collide with HTTP codes or the server's 200.
         */
        const val STATUS_NO_BUNDLE = -2
        const val STATUS_NETWORK_ERROR = -1
        const val TYPE_GENRES = 6
        const val TYPE_ARTISTS = 7
        const val TYPE_ALBUMS = 8
        const val TYPE_TRACKS = 9
        const val TYPE_SEARCH = 15
    }
}
