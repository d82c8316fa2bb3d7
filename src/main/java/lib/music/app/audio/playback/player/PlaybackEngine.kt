/*
 * Plays StreamManager's track list through one MediaPlayer at a time. playModel releases any
 * previous player, announces the new track, and prepares the new player asynchronously; the
 * prepared callback then starts it. Every state change goes through report, which first pushes
 * ready, playing and audio session to StreamManager and then passes a PlaybackStateCompat to the
 * listener. Skips and track completion pick the next position through nextIndex or skipToPrevious.
 * These read the shuffle and repeat preferences on each move, so a changed setting applies at the
 * next move. The prepared flag guards each call that needs a prepared player.
 */
package lib.music.app.audio.playback.player

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.brivetor.music.app.player.stream.StreamManager
import com.music.data.model.TrackModel
import lib.common.data.api.ApiRepository
import lib.common.data.cache.CacheDirectory
import lib.common.data.storage.SharedPrefStorage
import lib.music.app.audio.playback.data.info.PlaybackInfo
import kotlin.random.Random

/**
 * Plays StreamManager's queue on android.media.MediaPlayer, following the stored "shuffle" and
 * "repeat" (0 off, 1 one, 2 all), and reports its states and track to its listener.
 */
class PlaybackEngine(
    private val context: Context,
    private val prefs: SharedPrefStorage,
    private val cacheDirectory: CacheDirectory,
    private val apiRepository: ApiRepository,
    private val mediaSession: MediaSessionCompat?
) {
    private var listener: PlaybackListener? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * This is true only from the prepared callback until the next resetPlayback. It gates
     * duration, position, seek and resume.
     */
    private var prepared = false
    private var current: TrackModel? = null
    private val streams = StreamManager.getInstance()

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    fun currentModel() = current

    fun isPlaying() = prepared && mediaPlayer?.isPlaying == true

    /**
     * A negative duration from the player is clamped to 0. Before preparation, the result is 0.
     */
    fun getDuration(): Long = if (prepared) mediaPlayer?.duration?.toLong()?.coerceAtLeast(0L) ?: 0L else 0L

    fun getPosition(): Long = if (prepared) mediaPlayer?.currentPosition?.toLong() ?: 0L else 0L

    /**
     * A null track stops playback and reports STOPPED instead of loading anything.
     */
    fun playModel(track: TrackModel?) {
        if (track == null) {
            stop()
            return
        }
        // The old player is released before the new one is made, so its callbacks cannot act on
        // the new track.
        resetPlayback()
        current = track
        streams.setCurrentTrack(track)
        report(PlaybackStateCompat.STATE_CONNECTING)
        listener?.onInfoChanged(PlaybackInfo(track))
        mediaSession?.setMetadata(
            MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.song)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist)
                .build()
        )
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            // This runs after prepareAsync finishes. It is the only place the player is marked
            // prepared and started.
            player.setOnPreparedListener {
                prepared = true
                listener?.onDiminishLoading()
                it.start()
                report(PlaybackStateCompat.STATE_PLAYING)
            }
            player.setOnCompletionListener { onCompletion() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, _, _ ->
                resetPlayback()
                report(PlaybackStateCompat.STATE_ERROR)
                true
            }
            val link = track.getLinkToPlay(context, apiRepository.bundleConfig().urlHost())
            player.setDataSource(context, Uri.parse(link))
            player.prepareAsync()
            // The listener sees CONNECTING, then BUFFERING here, then PLAYING from the prepared
            // callback.
            report(PlaybackStateCompat.STATE_BUFFERING)
        } catch (e: Exception) {
            e.printStackTrace()
            resetPlayback()
            report(PlaybackStateCompat.STATE_ERROR)
        }
    }

    fun play() {
        val player = mediaPlayer
        // A player that exists but is still preparing is left alone, so play does nothing while
        // buffering.
        if (prepared && player != null) {
            player.start()
            report(PlaybackStateCompat.STATE_PLAYING)
        } else if (player == null) {
            // With no player at all, the last loaded track is reloaded, or StreamManager's current
            // track if none was loaded.
            playModel(current ?: streams.getCurrentTrack())
        }
    }

    fun pause() {
        if (isPlaying()) {
            mediaPlayer?.pause()
            report(PlaybackStateCompat.STATE_PAUSED)
        }
    }

    fun togglePlayback() = if (isPlaying()) pause() else play()

    fun stop() {
        resetPlayback()
        report(PlaybackStateCompat.STATE_STOPPED)
    }

    fun seekTo(position: Long) {
        // Negative positions are ignored. The millisecond Long is narrowed to the Int that
        // MediaPlayer takes.
        if (prepared && position >= 0) mediaPlayer?.seekTo(position.toInt())
    }

    fun skipToNext() = playIndex(nextIndex())

    fun skipToPrevious() {
        val list = streams.getTrackList()
        val index = list.indexOf(current)
        playIndex(
            when {
                list.isEmpty() -> -1
                isShuffle() -> randomIndex(index, list.size)
                index > 0 -> index - 1
                repeatMode() == REPEAT_ALL -> list.size - 1
                else -> 0
            }
        )
    }

    /**
     * Releases the player without reporting a state.
     */
    fun resetPlayback() {
        prepared = false
        mediaPlayer?.let {
            // The completion listener is detached before release, so this player cannot start
            // another track.
            it.setOnCompletionListener(null)
            it.release()
        }
        mediaPlayer = null
        // This runs after prepared and mediaPlayer are cleared, so StreamManager sees not ready,
        // not playing and session -1.
        updateStreams()
    }

    private fun onCompletion() {
        // Repeat one reloads the same track from the start. Otherwise playback moves on as a skip
        // to next would.
        if (repeatMode() == REPEAT_ONE) playModel(current) else playIndex(nextIndex())
    }

    /**
     * The next position in the queue, or -1 past its end when repeat is not "all".
     */
    private fun nextIndex(): Int {
        val list = streams.getTrackList()
        val index = list.indexOf(current)
        return when {
            list.isEmpty() -> -1
            isShuffle() -> randomIndex(index, list.size)
            // For example, with 3 tracks and the current track at index 2, 3 < 3 fails, so the
            // result is 0 under repeat all and -1 otherwise. playIndex turns -1 into a stop.
            index + 1 < list.size -> index + 1
            repeatMode() == REPEAT_ALL -> 0
            else -> -1
        }
    }

    /**
     * Draws from size - 1 values and shifts any draw at or past index up by one, which skips the
     * current position. For example, with size 3 and index 1, nextInt(2) gives 0 or 1, and 1
     * becomes 2.
     */
    private fun randomIndex(index: Int, size: Int): Int {
        if (size < 2) return 0
        val next = Random.nextInt(size - 1)
        return if (next >= index) next + 1 else next
    }

    private fun playIndex(index: Int) {
        val list = streams.getTrackList()
        // Any index outside the list, including -1, stops playback.
        if (index in list.indices) playModel(list[index]) else stop()
    }

    private fun isShuffle() = prefs.get(KEY_SHUFFLE, Boolean::class)

    private fun repeatMode() = prefs.get(KEY_REPEAT, Int::class)

    private fun updateStreams() =
        streams.updatePlayer(prepared, isPlaying(), if (prepared) mediaPlayer?.audioSessionId ?: -1 else -1)

    private fun report(state: Int) {
        updateStreams()
        val playbackState = PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_SEEK_TO
            )
            .setState(state, getPosition(), 1f)
            .build()
        listener?.onPlaybackStateChanged(playbackState)
    }

    companion object {
        const val KEY_SHUFFLE = "shuffle"
        const val KEY_REPEAT = "repeat"
        const val REPEAT_ONE = 1
        const val REPEAT_ALL = 2
    }
}
