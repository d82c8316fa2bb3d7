/*
 * Robolectric tests that drive MusicService through start commands and read the outcome from
 * StreamManager, from sent broadcasts and from the service shadow. ShadowMediaPlayer gives every
 * data source a DURATION of 600 000 ms, so idling past DURATION plays a track to its end. setUp
 * gives StreamManager three tracks, with the first as current, before creating the service. send
 * then starts the service with an action intent and drains the main looper. prefs is the app's own
 * storage, so "repeat" and "shuffle" writes reach the playback engine.
 */
package com.brivetor.music.app.music.service

import android.app.Service
import android.content.Intent
import android.os.Looper
import com.brivetor.music.app.MusicIptvApplication
import com.brivetor.music.app.player.stream.StreamManager
import com.music.data.model.TrackModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MusicIptvApplication
    private val prefs = app.appComponent().sharedPrefStorage()
    private val streams = StreamManager.getInstance()
    private val tracks = (1L..3L).map { TrackModel(it, "Song $it", uri = "song$it.mp3") }
    private lateinit var controller: ServiceController<MusicService>
    private var startId = 0

    @Before
    fun setUp() {
        // Every source reports DURATION ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(DURATION, 0) }
        streams.setTrackList(tracks, tracks[0])
        controller = Robolectric.buildService(MusicService::class.java).create()
    }

    private fun send(action: String, value: Long? = null) {
        val intent = Intent("${app.packageName}.action.$action")
        if (value != null) intent.putExtra("value", value)
        // Each command gets a new, increasing start id.
        controller.withIntent(intent).startCommand(0, ++startId)
        idle()
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Returns the KEY_ACTION values of all broadcasts sent, which are suffixes starting with
     * ".action.".
     */
    private fun broadcasts() = shadowOf(app).broadcastIntents.map { it.getStringExtra("KEY_ACTION") }

    private fun current() = streams.getCurrentTrack()?.id

    @Test
    fun playStartsTheCurrentTrackAndBroadcasts() {
        send("ACTION_PLAY")
        assertEquals(1L, current())
        assertTrue(streams.isPlaying())
        assertTrue(".action.ACTION_PLAY" in broadcasts())
        assertTrue(".action.ACTION_UPDATE_INFO" in broadcasts())
        send("ACTION_TOGGLE_PLAYBACK")
        assertFalse(streams.isPlaying())
        assertTrue(".action.ACTION_PAUSE" in broadcasts())
    }

    @Test
    fun nextAndPreviousFollowRepeat() {
        send("ACTION_PLAY")
        // Previous at the first track with repeat off stays on track 1.
        send("ACTION_PREVIOUS")
        assertEquals(1L, current())
        send("ACTION_NEXT")
        send("ACTION_NEXT")
        assertEquals(3L, current())
        // The value 2 is repeat all: next wraps from 3 to 1, and previous wraps from 1 to 3.
        prefs.put("repeat", 2)
        send("ACTION_NEXT")
        assertEquals(1L, current())
        send("ACTION_PREVIOUS")
        assertEquals(3L, current())
        // The value 1 is repeat one: after track 3 ends, the same track starts again and keeps
        // playing.
        prefs.put("repeat", 1)
        idle(DURATION.toLong() + 1000)
        assertEquals(3L, current())
        assertTrue(streams.isPlaying())
    }

    @Test
    fun shufflePicksAnotherTrack() {
        prefs.put("shuffle", true)
        send("ACTION_PLAY")
        repeat(5) {
            val before = current()
            send("ACTION_NEXT")
            // With three tracks, shuffle never picks the track that is already current.
            assertNotEquals(before, current())
        }
    }

    @Test
    fun endOfQueueWithRepeatOffStopsTheService() {
        // Starts at the last track. With repeat off, its completion stops playback, the service
        // stops itself and the player is no longer ready.
        streams.setTrackList(tracks, tracks[2])
        send("ACTION_PLAY")
        idle(DURATION.toLong() + 1000)
        assertTrue(".action.ACTION_STOP" in broadcasts())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(streams.isPlayerReady())
    }

    @Test
    fun storedSleepTimeCountsDownAndStops() {
        // The value 1 stored here leaves 30 000 ms after 30 s and stops playback after 60 s, so
        // the stored number counts minutes.
        prefs.put("sleep_mode1", 1L)
        send("ACTION_PLAY")
        idle(30_000)
        val remaining = shadowOf(app).broadcastIntents.last { it.getStringExtra("KEY_ACTION") == ".action.ACTION_UPDATE_SLEEP_MODE" }
        assertEquals(30_000L, remaining.getLongExtra("value", -1))
        assertTrue(streams.isPlaying())
        idle(30_000)
        assertFalse(streams.isPlaying())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun updatePosSeeks() {
        send("ACTION_PLAY")
        // Seeks to half of DURATION. A second later, the broadcast position is at least that far
        // on, and the track has taken the player's duration.
        send("UPDATE_POS", 300_000)
        idle(1000)
        val position = shadowOf(app).broadcastIntents.last { it.getStringExtra("KEY_ACTION") == ".action.UPDATE_POS" }
        assertTrue(position.getLongExtra("value", 0) >= 300_000)
        assertEquals(DURATION.toLong(), streams.getCurrentTrack()!!.duration)
    }

    @Test
    fun connectionLostPausesOnlyWhilePlaying() {
        send("ACTION_PLAY")
        // Losing the connection pauses playback and broadcasts once. A second loss while paused
        // sends nothing more.
        send("ACTION_CONNECTION_LOST")
        assertFalse(streams.isPlaying())
        assertEquals(1, broadcasts().count { it == ".action.ACTION_CONNECTION_LOST" })
        send("ACTION_CONNECTION_LOST")
        assertEquals(1, broadcasts().count { it == ".action.ACTION_CONNECTION_LOST" })
    }

    @Test
    fun browserRootIsForThisAppOnlyAndTaskRemovalShutsDown() {
        val service = controller.get()
        // Only the app's own package gets a browser root; any other package gets null.
        assertNotNull(service.onGetRoot(app.packageName, 1, null))
        assertNull(service.onGetRoot("com.other.app", 1, null))
        // A null intent is accepted and START_STICKY is returned.
        assertEquals(Service.START_STICKY, (service as Service).onStartCommand(null, 0, ++startId))
        send("ACTION_PLAY")
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    companion object {
        const val DURATION = 600_000
    }
}
