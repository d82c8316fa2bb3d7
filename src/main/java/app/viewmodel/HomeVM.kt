package app.viewmodel

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.base.callback.ResultCallback
import app.base.fragment.FragmentState
import com.google.gson.Gson
import com.music.base.entity.AppResponse
import com.music.base.entity.AppResult
import com.music.data.model.HomeModel
import com.music.data.model.TrackModel
import lib.common.data.api.ApiRepository
import lib.common.data.cache.CacheDirectory
import lib.common.data.storage.SharedPrefStorage
import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * The home tab's data: the cached home model first, then the server's, and the favourites.
 */
class HomeVM(
    private val api: ApiRepository,
    private val cache: CacheDirectory,
    prefs: SharedPrefStorage
) : ViewModel() {
    private val response = MutableLiveData<AppResponse>()
    private val result = MutableLiveData<AppResult<HomeModel>>()
    private val favorite = MutableLiveData<TrackModel>()
    private val favorites = FavoriteStore(prefs)
    /**
     * A single thread runs loads one at a time, in the order they were asked for.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val gson = Gson()
    private var state: FragmentState? = null
    private var cacheCallback: ResultCallback<HomeModel>? = null

    fun responseData() = response
    fun resultData() = result
    fun favoriteData() = favorite

    fun setState(state: FragmentState?) {
        this.state = state
    }

    fun currentState() = state

    fun setCacheCallback(callback: ResultCallback<HomeModel>?) {
        cacheCallback = callback
    }

    /**
     * Any read or parse failure counts as no cache.
     */
    private fun readCache(): HomeModel? = try {
        cache.read(CACHE_HOME)?.let { gson.fromJson(it, HomeModel::class.java) }
    } catch (e: Exception) {
        null
    }

    /**
     * Shows the cached home at once when asked, then asks the server unless the state says it is
     * offline. Fresh data is cached and handed to the cache callback; a failure posts the error
     * with the cached model, if any.
     */
    fun loadData(refresh: Boolean, fromCache: Boolean, args: Bundle?) {
        // postValue is used throughout because the work runs on the executor thread.
        response.postValue(AppResponse.LOADING.INSTANCE)
        executor.execute {
            val cached = readCache()?.let { arrayListOf(it) }
            // Recorded even when fromCache is false, so the state knows a cache exists.
            if (cached != null) state?.setCache(true)
            if (fromCache && cached != null) {
                cacheCallback?.onResult(cached, AppResponse.STATE_SUCCESS, true, false)
                result.postValue(AppResult<HomeModel>(STATUS_FROM_CACHE, "read from cache").apply { datas = cached })
            }
            // Only an explicit offline state skips the request; with no state the server is always
            // asked.
            val online = if (state?.online == false) AppResult(ApiRepository.STATUS_NETWORK_ERROR, "offline") else api.home()
            val home = online.firstModel()
            if (online.isResultOnlineOk && home != null) {
                cache.write(CACHE_HOME, gson.toJson(home))
                state?.setCache(true)
                // With a cache callback set, fresh data goes only to it; result is posted only
                // when there is no callback.
                cacheCallback?.onResult(online.datas, AppResponse.STATE_SUCCESS, false, false)
                    ?: result.postValue(online)
                response.postValue(AppResponse.SUCCESS.INSTANCE)
            } else {
                // A fresh copy: the screen releases the model it showed before, which may be the
                // cached one posted above.
                online.datas = readCache()?.let { arrayListOf(it) }
                online.datas?.forEach { syncHome(it) }
                result.postValue(online)
                response.postValue(AppResponse.ERROR.INSTANCE.apply { msg = online.msg })
            }
        }
    }

    /**
     * Marks the favourites among the home's track lists.
     */
    fun syncHome(home: HomeModel) {
        syncFavorites(home.trendingSongs)
        syncFavorites(home.newestSongs)
        syncFavorites(home.trendingRadios)
    }

    /**
     * Toggles a row's favourite, stores it and tells the screen.
     */
    fun setTrackFavorite(track: TrackModel, isRadio: Boolean) {
        // Flips the row's current flag rather than setting a given value.
        favorites.setFavorite(track, !track.isFavorite, isRadio)
        favorite.postValue(track)
    }

    fun syncFavorites(list: ArrayList<TrackModel>?) {
        // A null list is ignored.
        list?.forEach { it.isFavorite = favorites.isFavorite(it) }
    }

    /**
     * The track's index in the list, whose item takes the given favourite; -1 when absent.
     */
    fun findTrackIndex(list: ArrayList<TrackModel>?, track: TrackModel, favorite: Boolean): Int {
        // Found by equals; -1 when the list is null or lacks the track, and then nothing is
        // changed.
        val index = list?.indexOf(track) ?: -1
        if (index >= 0) list!![index].isFavorite = favorite
        return index
    }

    override fun onCleared() {
        // Interrupts a running load and drops queued ones once the screen's data is no longer
        // needed.
        executor.shutdownNow()
    }

    companion object {
        const val CACHE_HOME = "home.json"
        const val STATUS_FROM_CACHE = 204
    }
}
