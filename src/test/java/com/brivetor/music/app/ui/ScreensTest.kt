/*
 * Drives the splash and main screens under Robolectric against the stub server, which is saved as
 * the app's bundle. It covers the splash's routing and update dialog, the seven home sections,
 * lists opened from See more, search and an album, starting playback, favourites, and
 * TrackAdapter2's ad rows. Most tests start with openMain. The small helpers below then pick a
 * section by its index in ll_home_container, in the order that
 * homeBuildsSectionsInOrderAndRefreshes asserts: 1 is Trending albums, 3 and 4 are the two track
 * sections. Loads finish off the main thread and post back, so any check that depends on one goes
 * through waitFor, which idles the main looper until the condition holds or 15 s pass.
 */
package com.brivetor.music.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.ads.facebook.FacebookNativeAdModel
import app.base.adapter.ItemAdapter
import app.track.adapter.NativeAdHolder
import app.track.adapter.TrackAdapter2
import app.ui.home.HomeTabFragment
import app.ui.list.ListFragment
import app.viewmodel.HomeVM
import com.brivetor.music.app.R
import com.brivetor.music.app.player.stream.StreamManager
import com.brivetor.music.app.ui.main.MainActivity
import com.brivetor.music.app.ui.splash.SplashActivity
import com.facebook.ads.AdSettings
import com.music.data.model.AppUpdateModel
import com.music.data.model.TrackModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testutil.StubServer
import testutil.setOnline
import testutil.waitFor

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Saves the bundle unless told not to, marks the network online and builds a visible
     * MainActivity. With bundle false the wait condition is true at once, so the activity comes
     * back without waiting for sections, and callers wait for their own state.
     */
    private fun openMain(bundle: Boolean = true): MainActivity {
        if (bundle) StubServer.useAsBundle()
        setOnline(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        waitFor { !bundle || sections(main).childCount > 0 }
        return main
    }

    /**
     * Each waitFor { true } idles the looper by 100 ms and returns after one pass, so this gives
     * about ten looper advances plus half a second of real time. It is for work that has no single
     * condition to wait on.
     */
    private fun settle() = repeat(10) { waitFor { true }; Thread.sleep(50) }

    private fun sections(main: MainActivity) = main.findViewById<LinearLayout>(R.id.ll_home_container)

    private fun section(main: MainActivity, index: Int) = sections(main).getChildAt(index)

    /**
     * Measures and lays the list out by hand at 2000 by 400 px so its rows exist as children
     * before a test clicks or reads them; this runs again on every call.
     */
    private fun sectionList(main: MainActivity, index: Int) =
        section(main, index).findViewById<RecyclerView>(R.id.horizontalRecyclerView).apply { measure(0, 0); layout(0, 0, 2000, 400) }

    /**
     * Keeps the last recycler seen, so the !! throws only if the wait ran out before the fragment
     * tagged TAG_LIST had a view with listRecycler.
     */
    private fun openedList(main: MainActivity): RecyclerView {
        var recycler: RecyclerView? = null
        waitFor {
            val list = main.supportFragmentManager.findFragmentByTag(MainActivity.TAG_LIST) as? ListFragment
            recycler = list?.view?.findViewById(R.id.listRecycler)
            recycler?.adapter != null
        }
        return recycler!!
    }

    @Test
    fun splashOpensMainAndSaysWhenOffline() {
        StubServer.useAsBundle()
        setOnline(true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash must start MainActivity and then finish itself.
        assertTrue(waitFor { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        assertTrue(splash.isFinishing)

        // Second run uses a key the server rejects and no network: an activity is still started,
        // and a toast reports the offline state.
        StubServer.useAsBundle("wrong-key")
        setOnline(false)
        val offline = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(waitFor { shadowOf(offline).nextStartedActivity != null })
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherPackageAsksToUpdate() {
        // Runs the update dialog twice, once per button.
        for (accept in listOf(true, false)) {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            (splash.viewModel.getAppUpdate() as MutableLiveData<AppUpdateModel>).value = AppUpdateModel("com.other.music")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // The progress bar is hidden while the dialog is up.
            assertEquals(View.INVISIBLE, splash.findViewById<View>(R.id.progressBar).visibility)
            dialog.getButton(if (accept) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
            // Button handlers post to the main looper, so it is idled before the started activity
            // and toast are checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (accept) {
                val store = shadowOf(splash).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, store.action)
                // Accepting opens the same store link that AppUpdateModel.linkApp builds for the
                // package.
                assertEquals("https://play.google.com/store/apps/details?id=com.other.music", store.dataString)
            } else {
                // Declining shows the new-app notice instead; both branches must finish the
                // splash.
                assertEquals(splash.getString(R.string.info_update_new_app), ShadowToast.getTextOfLatestToast())
            }
            assertTrue(splash.isFinishing)
        }
    }

    @Test
    fun homeBuildsSectionsInOrderAndRefreshes() {
        val main = openMain()
        val titles = (0 until sections(main).childCount).map {
            section(main, it).findViewById<TextView>(R.id.tvTitleHeader).text.toString()
        }
        assertEquals(listOf("Genres", "Trending albums", "Newest albums", "Trending tracks", "Newest tracks",
            "Trending artists", "Trending radios"), titles)
        val seeMore = (0 until 7).map { section(main, it).findViewById<View>(R.id.btnSeeMore).visibility == View.VISIBLE }
        // Only the two track sections, indexes 3 and 4, show See more.
        assertEquals(listOf(false, false, false, true, true, false, false), seeMore)

        val before = sectionList(main, 0).adapter
        (main.supportFragmentManager.findFragmentByTag(MainActivity.TAG_HOME) as HomeTabFragment).refreshOrLoad()
        // refreshOrLoad rebuilds the sections, so a new adapter object on the first list (identity
        // via !==) shows a reload took place.
        assertTrue(waitFor { sectionList(main, 0).adapter !== before })
        assertNotSame(before, sectionList(main, 0).adapter)
        val home = main.supportFragmentManager.findFragmentByTag(MainActivity.TAG_HOME) as HomeTabFragment
        // Feeding the view model's current result in again must rebuild the sections rather than
        // append, so the count stays at 7.
        home.processHomeResult(ViewModelProvider(home)[HomeVM::class.java].resultData().value!!)
        assertEquals(7, sections(main).childCount)
    }

    @Test
    fun offlineTheHomeShowsTheCachedModel() {
        openMain()
        setOnline(false)
        // A second activity built after going offline must still fill all seven sections from the
        // earlier online load and hide the empty state.
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        assertTrue(waitFor { sections(offline).childCount == 7 })
        assertEquals(View.GONE, offline.findViewById<View>(R.id.layoutEmptyState).visibility)
    }

    @Test
    fun withoutBundleTheHomeAsksForOne() {
        val main = openMain(bundle = false)
        // Without a bundle the home tab shows the empty state with a prompt and builds no
        // sections.
        assertTrue(waitFor { main.findViewById<View>(R.id.layoutEmptyState).visibility == View.VISIBLE })
        assertEquals("Add a bundle to load music", main.findViewById<TextView>(R.id.tvTitleEmpty).text.toString())
        assertEquals(0, sections(main).childCount)
    }

    @Test
    fun seeMoreSearchAndDetailOpenLists() {
        val main = openMain()
        section(main, 3).findViewById<View>(R.id.btnSeeMore).performClick()
        // See more on Trending tracks opens 12 rows, while the section itself queues 10 (see
        // tappingATrackPlaysItsSection).
        assertEquals(12, (openedList(main).adapter as TrackAdapter2).itemCount)
        main.supportFragmentManager.popBackStackImmediate()

        val edSearch = main.findViewById<EditText>(R.id.edSearch)
        edSearch.setText("moon")
        // edSearch searches on the IME search action, opening a list with the one match for
        // "moon".
        edSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Paper Moon"), (openedList(main).adapter as TrackAdapter2).items!!.map { it.name })
        main.supportFragmentManager.popBackStackImmediate()

        // The options menu is built into a MenuBuilder so the test can reach the action_search
        // SearchView.
        val menu = MenuBuilder(main)
        main.onCreateOptionsMenu(menu)
        val searchView = menu.findItem(R.id.action_search).actionView as SearchView
        val keyboard = main.getSystemService(InputMethodManager::class.java)
        keyboard.showSoftInput(searchView, 0)
        searchView.setQuery("l", false)
        // Typing a partial query without submitting must leave the keyboard shown.
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        searchView.setQuery("light", true)
        // Submitting "light" lists four tracks; they are sorted before comparing.
        assertEquals(listOf("City Lights", "Cold Coffee", "Morning Song", "Paper Moon"),
            (openedList(main).adapter as TrackAdapter2).items!!.map { it.name!! }.sorted())
        main.supportFragmentManager.popBackStackImmediate()

        // The first Trending albums row opens that album's tracks: three, all with albumId 2.
        sectionList(main, 1).getChildAt(0).performClick()
        val albumTracks = (openedList(main).adapter as TrackAdapter2).items!!
        assertEquals(listOf(2L, 2L, 2L), albumTracks.map { it.albumId })
    }

    @Test
    fun tappingATrackPlaysItsSection() {
        val main = openMain()
        val row = sectionList(main, 3).getChildAt(1)
        row.performClick()
        val service = shadowOf(main).nextStartedService
        // Tapping row 1 of Trending tracks starts the player service with an action built from the
        // package name.
        assertEquals("${main.packageName}.action.ACTION_PLAY", service.action)
        val tracks = (sectionList(main, 3).adapter as ItemAdapter<*>).items
        assertEquals(tracks[1], StreamManager.getInstance().getCurrentTrack())
        // The tapped track becomes current, the whole 10-track section is queued and the player
        // bar appears.
        assertEquals(10, StreamManager.getInstance().getTrackList().size)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.playerContainer).visibility)
    }

    @Test
    fun favouriteToggleReachesEveryRowOfTheTrack() {
        val main = openMain()
        val trending = sectionList(main, 3)
        val track = (trending.adapter as ItemAdapter<*>).items[0] as TrackModel
        trending.getChildAt(0).findViewById<View>(R.id.btnTrackFavorite).performClick()
        // The favourite save and redraw have no single condition to wait for, so the looper is
        // just run for a while.
        settle()
        assertTrue(track.isFavorite)
        val newest = (sectionList(main, 4).adapter as ItemAdapter<*>).items.map { it as TrackModel }
        // first matches by equality and throws when nothing matches, so the track must also be in
        // Newest tracks and show as a favourite there.
        assertTrue(newest.first { it == track }.isFavorite)
        val heart = sectionList(main, 3).getChildAt(0).findViewById<ImageView>(R.id.btnTrackFavorite)
        assertEquals(R.drawable.ic_heart_active_36dp, shadowOf(heart.drawable).createdFromResId)
        // Favourites are stored in prefs under favorite_tracks as type:id, here "music:" followed
        // by the id.
        assertEquals("music:${track.id}", main.getPrefs().get("favorite_tracks", String::class))
    }

    @Test
    fun trackAdapter2RendersTrackAndNativeAdRows() {
        // Test mode makes the stubbed ad SDK's loads succeed so the ad row gets text; it is
        // switched off again at the end.
        AdSettings.setTestMode(true)
        // No bundle is needed; only the activity and its adManager are used.
        val main = openMain(bundle = false)
        val recycler = RecyclerView(main).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(main) }
        val tracks = arrayListOf(TrackModel(1, "Song", artistName = "Artist"),
            TrackModel(2, "ad").apply { nativeAd = FacebookNativeAdModel() })
        recycler.adapter = TrackAdapter2(main, tracks, recycler, main.adManager, "http://h/")
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 1000)
        // Lets the stub's posted ad load run before the rows are read.
        settle()
        assertEquals("Song", recycler.getChildAt(0).findViewById<TextView>(R.id.tvTrackTitle).text.toString())
        val adRow = recycler.getChildViewHolder(recycler.getChildAt(1)) as NativeAdHolder
        // "Test advertiser" is the stub's advertiser name once a native ad has loaded.
        assertEquals("Test advertiser", adRow.adLayout.findViewById<TextView>(R.id.native_ad_title).text.toString())
        AdSettings.setTestMode(false)
    }
}
