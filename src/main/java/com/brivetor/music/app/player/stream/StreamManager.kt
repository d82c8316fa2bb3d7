package com.brivetor.music.app.player.stream

import com.music.data.model.TrackModel
import java.util.ArrayList

/**
 * The play queue and current track handed over by the screens, and what the player reports.
 */
class StreamManager private constructor() {
    private val trackList = ArrayList<TrackModel>()
    private var currentTrack: TrackModel? = null
    private var playerReady = false
    private var playing = false
    private var audioSessionId = -1

    fun getTrackList(): ArrayList<TrackModel> = trackList

    fun getCurrentTrack(): TrackModel? = currentTrack

    fun setCurrentTrack(track: TrackModel?) {
        currentTrack = track
    }

    /**
     * Queues a copy of the list and makes the track current.
     */
    fun setTrackList(list: List<TrackModel>, track: TrackModel) {
        trackList.clear()
        // Entries carrying a native ad are left out, so the queue holds only tracks. The track is
        // made current even when it was filtered out.
        trackList.addAll(list.filter { it.nativeAd == null })
        currentTrack = track
    }

    fun isPlayerReady() = playerReady

    fun isPlaying() = playing

    fun getAudioSessionId() = audioSessionId

    /**
     * -1 means no audio session; release() restores it. The visualizer needs both a ready player
     * and a real session.
     */
    fun isVisualizerSupported() = playerReady && audioSessionId != -1

    /**
     * What the player reports after each change of state.
     */
    fun updatePlayer(ready: Boolean, playing: Boolean, audioSessionId: Int) {
        this.playerReady = ready
        this.playing = playing
        this.audioSessionId = audioSessionId
    }

    fun release() = updatePlayer(false, false, -1)

    companion object {
        // One queue and one player state, shared by every caller of getInstance().
        private val instance = StreamManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
