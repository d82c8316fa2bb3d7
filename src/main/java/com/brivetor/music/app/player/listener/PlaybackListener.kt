package com.brivetor.music.app.player.listener

import com.music.data.model.TrackModel

/**
 * What the player panel is told of the music service's playback.
 */
interface PlaybackListener {
    /**
     * The only callback without a default body, so every listener has to handle the loading state.
     */
    fun setLoadingState(isLoading: Boolean)
    fun showTrackInfo(item: TrackModel) {}
    fun updateProgress(progress: Long) {}
    fun updatePlayState(isPlaying: Boolean) {}
    fun updateSleepMode(remainingTime: Long) {}
    fun onPlaybackReset() {}
    fun updateVisualizer() {}
}
