package lib.music.app.audio.playback.player

import android.support.v4.media.session.PlaybackStateCompat
import lib.music.app.audio.playback.data.info.PlaybackInfo

/**
 * What the playback engine reports to the music service.
 */
interface PlaybackListener {
    fun onPlaybackStateChanged(state: PlaybackStateCompat?)
    /**
     * Called once the player is prepared, just before it starts.
     */
    fun onDiminishLoading()
    fun onInfoChanged(info: PlaybackInfo?)
}
