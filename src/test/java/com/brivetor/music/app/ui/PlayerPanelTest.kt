/*
 * Robolectric tests of MainActivity's player panel. The panel reacts to broadcasts with action
 * "<package>.action.ACTION_BROADCAST_PLAYER", each carrying a KEY_ACTION and an optional long
 * "value". Its controls start the service with action intents, which the tests read back through
 * nextStartedService. StreamManager is a shared singleton: tests set its track list directly, and
 * those that mark the player ready call release at the end. openMain can point the bundle at
 * StubServer and then waits until the home rows are filled.
 */
package com.brivetor.music.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.base.adapter.ItemAdapter
import com.brivetor.music.app.R
import com.brivetor.music.app.player.stream.StreamManager
import com.brivetor.music.app.ui.main.MainActivity
import com.music.data.model.TrackModel
import com.warkiz.widget.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import testutil.StubServer
import testutil.setOnline
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
class PlayerPanelTest {
    private val streams = StreamManager.getInstance()
    /**
     * The duration is set inside each test before any position or seek check.
     */
    private val track = TrackModel(7, "Panel Song", null, "Panel Artist", type = "music", uri = "s.mp3")

    private fun openMain(bundle: Boolean = false): MainActivity {
        if (bundle) StubServer.useAsBundle()
        setOnline(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Without a bundle, the condition is true at once, so there is no waiting.
        waitFor { !bundle || main.findViewById<LinearLayout>(R.id.ll_home_container).childCount > 0 }
        return main
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sends the same broadcast the service would send, then drains the looper so the panel has
     * updated before the assertions.
     */
    private fun MainActivity.playerAction(action: String, value: Long? = null) {
        val intent = Intent("$packageName.action.ACTION_BROADCAST_PLAYER").putExtra("KEY_ACTION", action)
        if (value != null) intent.putExtra("value", value)
        sendBroadcast(intent)
        idle()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int): Intent? {
        findViewById<View>(id).performClick()
        idle()
        // Returns the next service start recorded for this activity, or null if there is none.
        return shadowOf(this).nextStartedService
    }

    /**
     * Returns the drawable resource id the image was created from, which is used to tell the play,
     * pause, repeat and heart icons apart.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun panelFollowsTheServiceBroadcasts() {
        val main = openMain()
        streams.setTrackList(listOf(track), track)
        // The title and artist come from StreamManager's current track, not from the broadcast.
        main.playerAction(".action.ACTION_UPDATE_INFO")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.playerContainer).visibility)
        assertEquals("Panel Song", main.text(R.id.tvFrTitle))
        assertEquals("Panel Artist", main.text(R.id.tvFrArtist))

        main.playerAction(".action.ACTION_LOADING")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.frProgressBarPlay).visibility)
        main.playerAction(".action.ACTION_PLAY")
        // Play hides the progress bar as INVISIBLE, not GONE, and switches the button to the pause
        // icon.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.frProgressBarPlay).visibility)
        assertEquals(R.drawable.ic_big_pause_64dp, icon(main.findViewById(R.id.btnPlay)))
        main.playerAction(".action.ACTION_PAUSE")
        assertEquals(R.drawable.ic_big_play_64dp, icon(main.findViewById(R.id.btnPlay)))

        track.duration = 240_000
        // 60 000 of 240 000 ms shows as "1:00" of "4:00" and moves the seek bar to 25 percent.
        main.playerAction(".action.UPDATE_POS", 60_000)
        assertEquals("1:00", main.text(R.id.tvCurrentTime))
        assertEquals("4:00", main.text(R.id.tvDuration))
        assertEquals(25f, main.findViewById<IndicatorSeekBar>(R.id.seekBarTimer).progressFloat, 0.1f)

        // 90 000 ms shows as "1:30", and a value of 0 hides the label.
        main.playerAction(".action.ACTION_UPDATE_SLEEP_MODE", 90_000)
        assertEquals("1:30", main.text(R.id.tvSleepMode))
        main.playerAction(".action.ACTION_UPDATE_SLEEP_MODE", 0)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.tvSleepMode).visibility)
    }

    @Test
    fun controlsSendTheServiceItsActions() {
        val main = openMain()
        streams.setTrackList(listOf(track), track)
        val prefix = "${main.packageName}.action."
        assertEquals(prefix + "ACTION_TOGGLE_PLAYBACK", main.click(R.id.btnPlay)!!.action)
        assertEquals(prefix + "ACTION_NEXT", main.click(R.id.btnNext)!!.action)
        assertEquals(prefix + "ACTION_PREVIOUS", main.click(R.id.btnPrev)!!.action)

        track.duration = 240_000
        // Marks the player ready and playing. Releasing the seek bar at 25 percent of 240 000 ms
        // then sends UPDATE_POS with 60 000.
        streams.updatePlayer(true, true, -1)
        val seekBar = main.findViewById<IndicatorSeekBar>(R.id.seekBarTimer)
        seekBar.setProgress(25f)
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        val seek = shadowOf(main).nextStartedService
        assertEquals(prefix + "UPDATE_POS", seek.action)
        assertEquals(60_000L, seek.getLongExtra("value", 0))

        main.findViewById<View>(R.id.playerContainer).visibility = View.VISIBLE
        // Close hides the panel entirely, as GONE.
        main.click(R.id.btnClose)
        assertEquals(View.GONE, main.findViewById<View>(R.id.playerContainer).visibility)
        streams.release()
    }

    @Test
    fun shuffleRepeatAndSleepAreStored() {
        val main = openMain()
        val prefs = main.getPrefs()
        main.click(R.id.btnShuffle)
        assertEquals(true, prefs.get("shuffle", Boolean::class))
        main.click(R.id.btnShuffle)
        assertEquals(false, prefs.get("shuffle", Boolean::class))
        // From the default 0, repeat cycles 1, 2, 0, 1, and the last value shows the repeat-one
        // icon.
        val repeats = List(4) { main.click(R.id.btnRepeat); prefs.get("repeat", Int::class) }
        assertEquals(listOf(1, 2, 0, 1), repeats)
        assertEquals(R.drawable.ic_repeat_one_36dp, icon(main.findViewById(R.id.btnRepeat)))

        streams.updatePlayer(true, true, -1)
        main.click(R.id.btnSleep)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Choosing the item at position 1 in the sleep dialog stores 5 and starts the service with
        // ACTION_UPDATE_SLEEP_MODE.
        dialog.listView.performItemClick(null, 1, 1)
        idle()
        assertEquals(5L, prefs.get("sleep_mode1", Long::class))
        assertEquals("${main.packageName}.action.ACTION_UPDATE_SLEEP_MODE", shadowOf(main).nextStartedService.action)
        streams.release()
    }

    @Test
    fun favouriteFromThePanelReachesTheHomeRowAndTheMenu() {
        val main = openMain(bundle = true)
        // The fourth home row holds the trending list. It is measured and laid out so that its
        // first child view exists.
        val trending = main.findViewById<LinearLayout>(R.id.ll_home_container).getChildAt(3)
            .findViewById<RecyclerView>(R.id.horizontalRecyclerView).apply { measure(0, 0); layout(0, 0, 2000, 400) }
        @Suppress("UNCHECKED_CAST")
        val songs = (trending.adapter as ItemAdapter<TrackModel>).items
        // The current track is a separate object with the same id as the first song. Favouriting
        // from the panel must therefore reach the row's item by id.
        streams.setTrackList(songs, TrackModel(songs[0].id, "copy", type = "music", uri = songs[0].uri))
        main.click(R.id.btnFavorite)
        waitFor { icon(trending.getChildAt(0).findViewById(R.id.btnTrackFavorite)) == R.drawable.ic_heart_active_36dp }
        assertTrue(songs[0].isFavorite)
        assertEquals(R.drawable.ic_heart_active_36dp, icon(trending.getChildAt(0).findViewById(R.id.btnTrackFavorite)))
        assertEquals(R.drawable.ic_heart_active_36dp, icon(main.findViewById(R.id.btnFavorite)))

        main.click(R.id.btnMenu)
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // The first menu entry offers removal because the current track is now a favourite.
        assertEquals(listOf("Remove from favourites", "Share", "Download"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        menu.performIdentifierAction(R.id.menu_share, 0)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share text is the current track's name followed by a newline.
        assertEquals("copy\n", share.getStringExtra(Intent.EXTRA_TEXT))
        menu.performIdentifierAction(R.id.menu_download, 0)
        val downloads = main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Download queues exactly one request with the DownloadManager.
        assertEquals(1, shadowOf(downloads).requestCount)
        // Removing through the menu clears the flag on the current track and resets the panel's
        // heart to the outline icon.
        menu.performIdentifierAction(R.id.menu_favorite, 0)
        idle()
        assertEquals(false, streams.getCurrentTrack()!!.isFavorite)
        assertEquals(R.drawable.ic_heart_outline_36dp, icon(main.findViewById(R.id.btnFavorite)))
    }
}
