/*
 * Hosts the home tab and the player panel in two containers, stacks list and detail screens over
 * the home, and talks to MusicService in both directions. Commands go out as explicit startService
 * intents named by package plus action. The service's player broadcasts come back through
 * playerReceiver into onPlayerAction, which drives the panel. StreamManager's singleton is the
 * shared state: playTrack writes the queue and current track before asking for play, and
 * ACTION_UPDATE_INFO reads the current track back. Favourite changes go through DragDropVM, whose
 * LiveData returns each changed track to updateFavorite.
 */
package com.brivetor.music.app.ui.main

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import android.widget.RelativeLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.search.SearchController
import app.search.SearchListener
import app.ui.ads.AdActivity
import app.ui.home.HomeTabFragment
import app.ui.list.ListFragment
import app.util.SystemHelper
import app.viewmodel.ViewModelFactory
import com.brivetor.music.app.R
import com.brivetor.music.app.music.service.MusicService
import com.brivetor.music.app.player.stream.StreamManager
import com.brivetor.music.app.ui.fragment.FragmentDragDrop
import com.brivetor.music.app.viewmodel.DragDropVM
import com.music.base.entity.BaseEntity
import com.music.data.model.TrackModel
import iptv.music.app.core.common.dialog.DialogManager
import javax.inject.Inject
import lib.common.data.api.ApiRepository

/**
 * The main screen: the home tab, the lists it opens, the search bar, the player panel and the
 * banner.
 */
class MainActivity : AdActivity() {
    /**
     * Filled by MainComponent.inject in initData; initViews builds DragDropVM from it, and
     * viewModelFactory() hands it out.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelFactory

    @Inject
    lateinit var dialogManager: DialogManager

    /**
     * Lazy, so the controller is built on first use, once the activity it is given exists.
     */
    private val searchController by lazy { SearchController(this) }
    /**
     * Set in initViews; toggleFavorite or showTrackMenu's favourite item before that would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var favoriteVM: DragDropVM

    /**
     * Forwards every broadcast matching the filter registered in initViews; it is unregistered in
     * onDestroy.
     */
    private val playerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onPlayerAction(intent)
    }

    override fun getLayoutId() = R.layout.activity_main

    override fun initData() {
        // Builds a MainComponent bound to this activity, so DialogManager gets it as its
        // BaseActivity, and injects the fields before super.initData continues.
        getAppComponent().mainComponentBuilder().bindActivity(this).build().inject(this)
        super.initData()
    }

    override fun initViews() {
        super.initViews()
        // Scoped to this activity, so the provider returns the same DragDropVM while the
        // activity's ViewModelStore lives.
        favoriteVM = ViewModelProvider(this, viewModelFactory)[DragDropVM::class.java]
        // Each setFavorite pushes the changed track here, which fans it out through
        // updateFavorite.
        favoriteVM.getUpdatedTrack().observe(this) { onTrackUpdated(it) }
        // Fragments restored with a recreated activity keep their tags, so adding only when "home"
        // is missing avoids a second home and panel; commitNow makes both findable by tag at once.
        if (supportFragmentManager.findFragmentByTag(TAG_HOME) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.mainContainer, HomeTabFragment(), TAG_HOME)
                .add(R.id.playerContainer, FragmentDragDrop(), TAG_PLAYER)
                .commitNow()
        }
        // A submitted keyword opens a search list: TYPE_SEARCH, source 1, media type "music".
        searchController.listener = object : SearchListener {
            override fun onQuerySubmit(keyword: String) {
                openList(R.string.title_search_music, ApiRepository.TYPE_SEARCH, 1, "music", keyword)
            }

            override fun onClose() = searchController.close()
        }
        // Filtered on the package name plus ".action.ACTION_BROADCAST_PLAYER"; the event itself
        // travels in the KEY_ACTION extra.
        registerReceiver(playerReceiver, IntentFilter("$packageName.action.ACTION_BROADCAST_PLAYER"))
        // RECORD_AUDIO is asked for only when missing; the answer arrives in
        // onRequestPermissionsResult.
        if (!SystemHelper.hasPermissions(this, getPermissions())) {
            ActivityCompat.requestPermissions(this, getPermissions(), REQUEST_PERMISSIONS)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // The search view lives in the action_search item of the inflated menu.
        searchController.attachToMenu(menu, R.id.action_search)
        searchController.setQueryHint(getString(R.string.title_search_music))
        return true
    }

    override fun createAdContainer(): RelativeLayout? = findViewById(R.id.adContainer)

    /**
     * Builds a new BundleConfig from storage on each call.
     */
    fun bundleConfig() = getAppComponent().apiRepository().bundleConfig()

    fun screenWidth() = resources.displayMetrics.widthPixels

    fun viewModelFactory() = viewModelFactory

    fun getDialogHelper() = dialogManager

    private fun homeTab() = supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeTabFragment

    private fun player() = supportFragmentManager.findFragmentByTag(TAG_PLAYER) as? FragmentDragDrop

    /**
     * Shows a fragment over the current screen; back returns to it.
     */
    private fun showScreen(fragment: Fragment) {
        // Closing search first keeps the search view from staying open over the new screen.
        searchController.close()
        val transaction = supportFragmentManager.beginTransaction()
        // Hides whatever is visible in mainContainer, the home or an earlier list, so only the new
        // screen shows; popping the back stack undoes the hide.
        supportFragmentManager.fragments.filter { it.id == R.id.mainContainer && !it.isHidden }
            .forEach { transaction.hide(it) }
        // Every stacked list carries TAG_LIST.
        transaction.add(R.id.mainContainer, fragment, TAG_LIST).addToBackStack(null).commit()
    }

    /**
     * With the defaults a call needs only a title and a type, e.g. openList(title, TYPE_ALBUMS)
     * asks for trending music albums.
     */
    fun openList(titleRes: Int, type: Int, source: Int = 1, mediaType: String = "music", query: String = "") =
        showScreen(ListFragment.newList(getString(titleRes), type, source, mediaType, query))

    /**
     * The detail is shown from the block given to maybeShowInterstitial; the entity must also be
     * Parcelable or the cast throws, and a null name becomes an empty title.
     */
    fun openDetail(entity: BaseEntity) = maybeShowInterstitial(entity) {
        showScreen(ListFragment.newDetail(entity.name ?: "", entity as Parcelable))
    }

    /**
     * Queues the list with the track current and asks the music service to play it.
     */
    fun playTrack(track: TrackModel, list: List<TrackModel>) {
        // The queue is in StreamManager before ACTION_PLAY is sent.
        StreamManager.getInstance().setTrackList(list, track)
        findViewById<View>(R.id.playerContainer).visibility = View.VISIBLE
        // The spinner stays until a LOADING, PLAY, STOP or ERROR broadcast changes it.
        player()?.setLoadingState(true)
        sendAction(".action.ACTION_PLAY")
    }

    fun collapsePlayer() {
        // Only hides the panel; ACTION_UPDATE_INFO shows it again.
        findViewById<View>(R.id.playerContainer).visibility = View.GONE
    }

    fun sendAction(action: String) {
        // The action is appended to the package name, e.g. ".action.ACTION_PLAY"; setClass makes
        // the intent explicit to MusicService.
        startService(Intent("$packageName$action").setClass(this, MusicService::class.java))
    }

    fun sendActionWithValue(action: String, value: Long) {
        // The number travels under "value", the same key onPlayerAction reads.
        startService(Intent("$packageName$action").setClass(this, MusicService::class.java).putExtra("value", value))
    }

    /**
     * Stores the opposite of the track's current flag; the views follow when the LiveData fires.
     */
    fun toggleFavorite(track: TrackModel) = favoriteVM.setFavorite(track, !track.isFavorite)

    fun showTrackMenu(view: View, track: TrackModel) {
        PopupMenu(this, view).apply {
            // The favourite label reflects the track's current state, and download is offered only
            // when canDownload allows it.
            menu.add(0, R.id.menu_favorite, 0, if (track.isFavorite) R.string.title_remove_favorite else R.string.title_add_favorite)
            menu.add(0, R.id.menu_share, 1, R.string.title_share)
            if (track.canDownload()) menu.add(0, R.id.menu_download, 2, R.string.title_download)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_favorite -> toggleFavorite(track)
                    R.id.menu_share -> shareTrack(track)
                    R.id.menu_download -> downloadTrack(track)
                }
                // Every click counts as handled, whichever item it was.
                true
            }
        }.show()
    }

    private fun shareTrack(track: TrackModel) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, track.getShareStr(this))
        startActivity(Intent.createChooser(intent, getString(R.string.title_share)))
    }

    private fun downloadTrack(track: TrackModel) {
        // Any failure, such as a bad link or no external storage, is printed and no download is
        // queued; the file goes to the public Music folder under getDownloadFileName.
        try {
            val request = DownloadManager.Request(Uri.parse(track.getLinkToPlay(this, bundleConfig().urlHost())))
                .setTitle(track.song)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, track.getDownloadFileName())
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A favourite changed on the home tab: the home rows, the open list and the panel follow it.
     */
    fun updateFavorite(track: TrackModel) {
        // Each target is looked up by tag, and a missing one is skipped.
        homeTab()?.updateTrackFavorite(track)
        (supportFragmentManager.findFragmentByTag(TAG_LIST) as? ListFragment)?.updateFavorite(track)
        player()?.refreshFavorite(track)
    }

    fun onTrackUpdated(track: TrackModel) = updateFavorite(track)

    private fun onPlayerAction(intent: Intent) {
        // Broadcasts are dropped while the panel is absent or has no view.
        val panel = player() ?: return
        if (panel.view == null) return
        // Defaults to 0 when absent; only UPDATE_POS and the sleep-mode event use it.
        val value = intent.getLongExtra("value", 0L)
        // KEY_ACTION holds the bare suffix without the package name; unknown values are ignored.
        when (intent.getStringExtra("KEY_ACTION")) {
            ".action.ACTION_LOADING" -> panel.setLoadingState(true)
            ".action.ACTION_DIMINISH_LOADING" -> panel.setLoadingState(false)
            ".action.ACTION_PLAY" -> {
                // Playing starts: the spinner goes, the play state shows and the visualizer is
                // refreshed.
                panel.setLoadingState(false)
                panel.updatePlayState(true)
                panel.updateVisualizer()
            }
            ".action.ACTION_PAUSE", ".action.ACTION_CONNECTION_LOST" -> panel.updatePlayState(false)
            ".action.ACTION_STOP", ".action.ACTION_ERROR" -> {
                // Stop and error clear both spinner and play state, while pause and connection
                // lost touch only the play state.
                panel.setLoadingState(false)
                panel.updatePlayState(false)
            }
            ".action.UPDATE_POS" -> panel.updateProgress(value)
            ".action.ACTION_UPDATE_SLEEP_MODE" -> panel.updateSleepMode(value)
            ".action.ACTION_UPDATE_INFO" -> StreamManager.getInstance().getCurrentTrack()?.let {
                // The track comes from StreamManager, not the intent, and the panel reappears even
                // if collapsePlayer hid it; with no current track nothing happens.
                findViewById<View>(R.id.playerContainer).visibility = View.VISIBLE
                panel.showTrackInfo(it)
            }
            ".action.ACTION_RESET_INFO" -> panel.onPlaybackReset()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The visualizer is refreshed only for this request code, once the grants pass and the
        // panel has a view.
        if (requestCode == REQUEST_PERMISSIONS && SystemHelper.hasPermissions(this, grantResults = grantResults)) {
            player()?.takeIf { it.view != null }?.updateVisualizer()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes an open search; only otherwise does it pop a list or leave.
        if (!searchController.closeIfOpen()) super.onBackPressed()
    }

    override fun onDestroy() {
        try {
            // An exception from unregistering is printed so super.onDestroy still runs.
            unregisterReceiver(playerReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    companion object {
        const val TAG_HOME = "home"
        const val TAG_LIST = "list"
        const val TAG_PLAYER = "player"
        /**
         * Matched in onRequestPermissionsResult to tell this request from others.
         */
        const val REQUEST_PERMISSIONS = 7

        /**
         * What the visualizer needs.
         */
        fun getPermissions() = arrayOf(Manifest.permission.RECORD_AUDIO)
    }
}
