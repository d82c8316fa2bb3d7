package com.brivetor.music.app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.viewmodel.FavoriteStore
import com.music.data.model.TrackModel
import lib.common.data.storage.SharedPrefStorage

/**
 * The player panel's favourites, stored like the home tab's.
 */
class DragDropVM(prefs: SharedPrefStorage) : ViewModel() {
    private val updatedTrack = MutableLiveData<TrackModel>()
    private val favorites = FavoriteStore(prefs)

    fun getUpdatedTrack(): LiveData<TrackModel> = updatedTrack

    /**
     * The favourite is saved first, then the track is posted so MainActivity passes it to every
     * screen. Setting value directly requires the main thread.
     */
    fun setFavorite(track: TrackModel, favorite: Boolean) {
        favorites.setFavorite(track, favorite)
        updatedTrack.value = track
    }

    /**
     * Gives the list's copy of the item the favourite; false when the list lacks it.
     */
    fun updateFavoriteInList(list: List<TrackModel>, item: TrackModel, favorite: Boolean): Boolean {
        // Items are matched by equality, so every entry equal to item is updated, not only the
        // same instance.
        val found = list.filter { it == item }
        found.forEach { it.isFavorite = favorite }
        return found.isNotEmpty()
    }
}
