/*
 * Drives the expanded player screen: playback state pushed in through the PlaybackListener
 * callbacks is mirrored into the fragment's views, and button taps and seek-bar drags become
 * action strings sent through MainActivity. Shuffle, repeat and sleep settings live in the
 * activity's preferences. Taps rewrite those values, and the icons are re-tinted from what was
 * stored. initViews must run before the other methods, because it sets the activity reference and
 * the tint colours they read. Favorite changes go through DragDropVM, and its updated-track stream
 * is passed on to the activity.
 */
package com.brivetor.music.app.ui.fragment

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.gauravk.audiovisualizer.visualizer.BarVisualizer
import com.brivetor.music.app.R
import com.brivetor.music.app.baselibs.imageloader.GlideImageLoader
import com.brivetor.music.app.baselibs.view.CircularProgressBar
import app.base.fragment.BaseFragment
import app.util.SystemHelper
import com.brivetor.music.app.player.listener.PlaybackListener
import com.brivetor.music.app.player.stream.StreamManager
import com.brivetor.music.app.ui.main.MainActivity
import com.brivetor.music.app.viewmodel.DragDropVM
import com.music.common.util.TimeFormatter
import com.music.data.model.TrackModel
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams
import java.util.HashMap
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import lib.music.app.audio.playback.player.PlaybackEngine

class FragmentDragDrop : BaseFragment(), PlaybackListener, View.OnClickListener {

    //---------------------------------------------- VARIABLES ---------------------------------------------//
    private lateinit var viewModel: DragDropVM
    private lateinit var activity: MainActivity

    /**
     * Tint for an enabled shuffle or repeat mode; normalColor is the tint for the off state. Both
     * stay null until initViews loads them.
     */
    private var accentColor: ColorStateList? = null
    private var normalColor: ColorStateList? = null
    /**
     * Built once with a corner radius taken from a dimension resource and a margin of 0, then
     * reused for every artwork load.
     */
    private var artworkTransform: RoundedCornersTransformation? = null
    /**
     * Lookups by view id used by getCachedView. The map is created lazily on first use and emptied
     * when the view is destroyed.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private fun clearViewCache() = viewCache?.clear()

    override fun getLayoutId(): Int = R.layout.fragment_drag_drop

    //---------------------------------------------- INIT METHOD ---------------------------------------------//

    override fun initViews() {
        // Assigned first because every later step, and every callback, reads the activity for
        // resources, prefs or the view model factory.
        activity = requireActivity() as MainActivity

        // The colours are loaded before updateShuffleIcon and updateRepeatIcon run below, since
        // those methods tint with them.
        accentColor = ContextCompat.getColorStateList(activity, R.color.colorAccent)
        normalColor = ContextCompat.getColorStateList(activity, R.color.main_color_text)

        artworkTransform =
            RoundedCornersTransformation(activity.resources.getDimensionPixelOffset(R.dimen.size_img_medium), 0)

        viewModel = ViewModelProvider(this, activity.viewModelFactory()).get(DragDropVM::class.java)

        // Observed with the view as owner, so each new view adds one observer and updates keep
        // arriving only while it is at least started.
        viewModel.getUpdatedTrack().observe(viewLifecycleOwner, Observer {
            activity.onTrackUpdated(it)
        })

        updateShuffleIcon()
        setupSeekBar()
        // The repeat icon starts from the stored preference, so the screen matches the mode that
        // was last chosen.
        updateRepeatIcon(activity.getPrefs().get("repeat", Int::class))
        bindClickListeners()
    }

    //---------------------------------------------- HELPER METHODS --------------------------------------//

    private fun getCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()

        var view = viewCache?.get(id)
        if (view == null) {
            // Without a view there is nothing to search, so null is returned and nothing is
            // cached.
            val fragmentView = this.view ?: return null
            view = fragmentView.findViewById(id)
            viewCache?.set(id, view)
        }
        return view
    }

    //---------------------------------------------- FOR LOGIC -----------------------------------------//
    fun refreshFavorite(item: TrackModel) {
        // Writes the favorite flag into the stream's track list through the view model. Any
        // exception is printed and swallowed, so a failure leaves the UI as it was.
        try {
            val list = StreamManager.getInstance().getTrackList()
            viewModel.updateFavoriteInList(list, item, item.isFavorite)

            // The heart icon only reflects the current track, so other tracks change the list but
            // not the button.
            if (StreamManager.getInstance().getCurrentTrack() == item) {
                val icon =
                    if (item.isFavorite) R.drawable.ic_heart_active_36dp else R.drawable.ic_heart_outline_36dp
                rootView.findViewById<AppCompatImageView>(R.id.btnFavorite).setImageResource(icon)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 0 = off, 1 = repeat one, 2 = repeat all
    fun updateRepeatIcon(state: Int) {
        // A value that matches none of the branches leaves the icon and tint as they were.
        when (state) {
            0 -> {
                rootView.findViewById<AppCompatImageView>(R.id.btnRepeat)
                    .setImageResource(R.drawable.ic_repeat_all_36dp)
                ImageViewCompat.setImageTintList(rootView.findViewById(R.id.btnRepeat), normalColor)
            }

            PlaybackEngine.REPEAT_ALL -> {
                rootView.findViewById<AppCompatImageView>(R.id.btnRepeat)
                    .setImageResource(R.drawable.ic_repeat_all_36dp)
                ImageViewCompat.setImageTintList(rootView.findViewById(R.id.btnRepeat), accentColor)
            }

            // Tint and image are both set here, as in the other branches, so the icon never keeps
            // an accent tint from a previous state.
            PlaybackEngine.REPEAT_ONE -> {
                ImageViewCompat.setImageTintList(rootView.findViewById(R.id.btnRepeat), accentColor)
                rootView.findViewById<AppCompatImageView>(R.id.btnRepeat)
                    .setImageResource(R.drawable.ic_repeat_one_36dp)
            }
        }
    }

    //---------------------------------------------- SETUP LISTENER ------------------------------------//
    fun bindClickListeners() {
        // Every control routes to this fragment's onClick, which dispatches on the view id.
        rootView.findViewById<AppCompatImageView>(R.id.btnClose).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnSleep).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnPlay).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnNext).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnPrev).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnShuffle).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnRepeat).setOnClickListener(this)
        rootView.findViewById<AppCompatImageView>(R.id.btnFavorite).setOnClickListener(this)
        rootView.findViewById<AppCompatTextView>(R.id.btnMenu).setOnClickListener(this)
    }

    fun setupSeekBar() {
        rootView.findViewById<IndicatorSeekBar>(R.id.seekBarTimer).setOnSeekChangeListener(object :
            OnSeekChangeListener {
            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {}

            override fun onSeeking(seekParams: SeekParams?) {}

            // A seek takes effect only when the finger lifts and the player is ready. Dragging
            // alone sends nothing.
            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                if (StreamManager.getInstance().isPlayerReady()) {
                    StreamManager.getInstance().getCurrentTrack()?.let {
                        // The bar runs from 0 to 100, so the position is that percentage of the
                        // track's duration. For example, 25 on a duration of 200000 gives 50000.
                        val timePos = seekBar!!.progressFloat * it.duration / 100f

                        activity.sendActionWithValue(
                            ".action.UPDATE_POS", timePos.toLong()
                        )
                    }
                }
            }
        })

    }

    //---------------------------------------------- PLAYER LISTENER --------------------------------------//
    override fun setLoadingState(isLoading: Boolean) {
        super.setLoadingState(isLoading)

        // The spinner and the control row swap visibility, so the buttons cannot be pressed while
        // a track loads.
        rootView.findViewById<CircularProgressBar>(R.id.frProgressBarPlay).visibility =
            if (isLoading) View.VISIBLE else View.INVISIBLE

        rootView.findViewById<LinearLayout>(R.id.layoutBtControl).visibility =
            if (isLoading) View.INVISIBLE else View.VISIBLE

        // While loading, the times show the empty-duration text, the bar returns to 0 and the
        // visualizer is released and hidden. updateVisualizer shows it again later.
        if (isLoading) {
            rootView.findViewById<AppCompatTextView>(R.id.tvCurrentTime).text =
                activity.getString(R.string.title_empty_duration)
            rootView.findViewById<AppCompatTextView>(R.id.tvDuration).text =
                activity.getString(R.string.title_empty_duration)

            rootView.findViewById<IndicatorSeekBar>(R.id.seekBarTimer).setProgress(0f)

            rootView.findViewById<BarVisualizer>(R.id.visualizer).release()
            rootView.findViewById<BarVisualizer>(R.id.visualizer).hide()
            rootView.findViewById<BarVisualizer>(R.id.visualizer).visibility = View.INVISIBLE
        }
    }

    override fun showTrackInfo(item: TrackModel) {
        super.showTrackInfo(item)
        rootView.findViewById<AppCompatTextView>(R.id.tvFrTitle).text = item.song
        rootView.findViewById<AppCompatTextView>(R.id.tvFrArtist).text = item.artist
        // Selecting the title view lets a marquee ellipsize setting scroll long titles.
        rootView.findViewById<AppCompatTextView>(R.id.tvFrTitle).isSelected = true

        val artWork = item.getArtWork(activity.getPrefs().getArtWorkSize())

        // An artwork string is loaded with the rounded default as its placeholder. An empty one
        // shows the rectangular default drawable instead.
        if (!TextUtils.isEmpty(artWork)) {
            GlideImageLoader.displayImage(
                activity, rootView.findViewById(R.id.imgFrSong),
                artWork, artworkTransform, iconDefault = R.drawable.ic_roud_corner_default
            )

        } else {
            GlideImageLoader.displayImage(
                activity, rootView.findViewById(R.id.imgFrSong),
                R.drawable.ic_rect_default, artworkTransform
            )
        }

        // Live radio has no fixed length, so seeking is turned off for it.
        rootView.findViewById<IndicatorSeekBar>(R.id.seekBarTimer).isEnabled = !item.isLiveRadio

        val icon =
            if (item.isFavorite) R.drawable.ic_heart_active_36dp else R.drawable.ic_heart_outline_36dp
        rootView.findViewById<AppCompatImageView>(R.id.btnFavorite).setImageResource(icon)
    }

    override fun updateProgress(progress: Long) {
        super.updateProgress(progress)

        StreamManager.getInstance().getCurrentTrack()?.let {
            // Live radio gets no time or bar updates, because it has no duration to measure
            // against.
            if (!it.isLiveRadio) {
                rootView.findViewById<AppCompatTextView>(R.id.tvCurrentTime).text =
                    TimeFormatter.formatTime(progress)

                // A duration of 0 or less is skipped, which also avoids dividing by zero below.
                if (it.duration > 0) {
                    rootView.findViewById<AppCompatTextView>(R.id.tvDuration).text =
                        TimeFormatter.formatTime(it.duration)

                    // Converts the position to the bar's 0 to 100 scale. For example, 30000 of
                    // 120000 gives 25.
                    val pos = progress / it.duration.toFloat() * 100f
                    rootView.findViewById<IndicatorSeekBar>(R.id.seekBarTimer).setProgress(pos)
                }
            }
        }
    }

    override fun updatePlayState(isPlaying: Boolean) {
        super.updatePlayState(isPlaying)
        getCachedView(R.id.btnPlay).apply {
            (this as AppCompatImageView).setImageResource(if (isPlaying) R.drawable.ic_big_pause_64dp else R.drawable.ic_big_play_64dp)
        }

        // The visualizer is toggled with play and pause only when the stream manager reports
        // support for it.
        if (StreamManager.getInstance().isVisualizerSupported()) {
            if (isPlaying) rootView.findViewById<BarVisualizer>(R.id.visualizer).show()
            else rootView.findViewById<BarVisualizer>(R.id.visualizer).hide()
        }
    }

    override fun updateSleepMode(remainingTime: Long) {
        super.updateSleepMode(remainingTime)
        rootView.findViewById<AppCompatTextView>(R.id.tvSleepMode).text =
            TimeFormatter.formatTime(remainingTime)
        // The text is written even at 0. The label is hidden whenever no time remains.
        rootView.findViewById<AppCompatTextView>(R.id.tvSleepMode).visibility =
            if (remainingTime > 0) View.VISIBLE else View.INVISIBLE
    }

    override fun onPlaybackReset() {
        super.onPlaybackReset()
    }

    override fun updateVisualizer() {
        super.updateVisualizer()
        val permission =
            SystemHelper.hasPermissions(activity, MainActivity.getPermissions())
        val audioSessionId = StreamManager.getInstance().getAudioSessionId()
        // The visualizer needs a real audio session, where -1 means none, and the permissions
        // MainActivity requests. Without either, it is hidden.
        val visible =
            audioSessionId != -1 && permission
        rootView.findViewById<BarVisualizer>(R.id.visualizer).visibility =
            if (visible) View.VISIBLE else View.INVISIBLE

        if (visible) {
            rootView.findViewById<BarVisualizer>(R.id.visualizer)
                .setAudioSessionId(audioSessionId)
            rootView.findViewById<BarVisualizer>(R.id.visualizer).show()
        } else {
            rootView.findViewById<BarVisualizer>(R.id.visualizer).hide()
        }
    }

    fun updateShuffleIcon() {
        // Reads the stored flag each time, so the tint always follows the preference rather than a
        // local copy.
        ImageViewCompat.setImageTintList(
            rootView.findViewById(R.id.btnShuffle),
            if (activity.getPrefs().get("shuffle", Boolean::class)) accentColor else normalColor)
    }

    //---------------------------------------------- ONCLICK METHODS -----------------------------------//
    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.btnClose -> activity.collapsePlayer()

            // Playback actions are sent as strings through the activity. The buttons change no
            // player state directly.
            R.id.btnPlay -> activity.sendAction(
                ".action.ACTION_TOGGLE_PLAYBACK"
            )

            R.id.btnNext -> {
                activity.sendAction(
                    ".action.ACTION_NEXT"
                )
            }

            R.id.btnPrev -> {
                activity.sendAction(
                    ".action.ACTION_PREVIOUS"
                )
            }

            // The shuffle preference is flipped and the icon redrawn from it. No action is sent to
            // the player here.
            R.id.btnShuffle -> {
                val shuffle =
                    activity.getPrefs().get("shuffle", Boolean::class)
                activity.getPrefs().put("shuffle", !shuffle)
                updateShuffleIcon()
            }

            R.id.btnRepeat -> {
                // Each tap raises the stored mode by one. Once it passes REPEAT_ALL it wraps back
                // to 0, and the value is saved before the icon is updated.
                var state =
                    activity.getPrefs().get("repeat", Int::class)
                state++

                if (state > PlaybackEngine.REPEAT_ALL) state = 0

                activity.getPrefs().put("repeat", state)
                updateRepeatIcon(state)
            }


            R.id.btnFavorite -> {
                // Only the current track can be toggled. With no current track, the tap does
                // nothing.
                StreamManager.getInstance().getCurrentTrack()?.let {
                    viewModel.setFavorite(it, !it.isFavorite)
                }
            }

            R.id.btnMenu -> {
                StreamManager.getInstance().getCurrentTrack()?.let {
                    activity.showTrackMenu(getCachedView(R.id.btnMenu) as AppCompatTextView, it)
                }
            }

            R.id.btnSleep -> {
                // The dialog opens with the stored sleep time. Its callback saves the new value
                // and tells the player only when the player is ready, so an idle player just keeps
                // the setting.
                val sleepTime = activity.getPrefs().get("sleep_mode1", Long::class)
                activity.getDialogHelper()
                    .showSleepModeDialog(sleepTime) {
                        activity.getPrefs().put("sleep_mode1", it)

                        if (StreamManager.getInstance().isPlayerReady())
                            activity.sendAction(
                                ".action.ACTION_UPDATE_SLEEP_MODE"
                            )
                    }
            }
        }
    }

    override fun onDestroy() {
        // The visualizer is released before the base class tears down.
        rootView.findViewById<BarVisualizer>(R.id.visualizer).release()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed view hierarchy, so they are dropped and a new view
        // gets fresh lookups.
        clearViewCache()
    }
}
