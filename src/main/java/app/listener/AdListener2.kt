package app.listener

import com.music.data.model.TrackModel

/**
 * What a track row tells its screen when its favourite button is pressed.
 */
interface AdListener2 {
    /**
     * isRadio lets one listener serve both track and radio rows.
     */
    fun onTrackChanged(trackModel: TrackModel, isRadio: Boolean)
}
