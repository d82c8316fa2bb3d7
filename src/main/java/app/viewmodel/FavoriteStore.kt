/*
 * Keeps favourites in preferences as comma-joined id strings, with one entry for tracks and one
 * for radios. Each change reads the whole set, edits it and writes it back.
 */
package app.viewmodel

import com.music.data.model.TrackModel
import lib.common.data.storage.SharedPrefStorage

/**
 * Favourite tracks and radios, stored on the device as "type:id" keys.
 */
class FavoriteStore(private val prefs: SharedPrefStorage) {

    private fun key(isRadio: Boolean) = if (isRadio) "favorite_radios" else "favorite_tracks"

    /**
     * Blank pieces left by the split are dropped, so the set holds only real ids.
     */
    private fun ids(isRadio: Boolean) =
        prefs.get(key(isRadio), String::class).split(',').filter { it.isNotEmpty() }.toMutableSet()

    /**
     * Joins type and id, e.g. type 2 and id 15 give "2:15", so equal ids of different types stay
     * apart.
     */
    private fun id(track: TrackModel) = "${track.type}:${track.id}"

    fun isFavorite(track: TrackModel) = id(track) in ids(track.isLiveRadio)

    /**
     * isRadio picks which entry is edited and defaults to the track's live-radio flag. Adding an
     * id already present, or removing an absent one, leaves the set unchanged.
     */
    fun setFavorite(track: TrackModel, favorite: Boolean, isRadio: Boolean = track.isLiveRadio) {
        val ids = ids(isRadio)
        if (favorite) ids.add(id(track)) else ids.remove(id(track))
        prefs.put(key(isRadio), ids.joinToString(","))
        track.isFavorite = favorite
    }
}
