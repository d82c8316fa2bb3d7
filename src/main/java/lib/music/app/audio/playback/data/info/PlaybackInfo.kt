package lib.music.app.audio.playback.data.info

import com.music.data.model.TrackModel

/**
 * The track now loaded by the player.
 */
class PlaybackInfo(val track: TrackModel)
