/*
 * Builds a scrollable home screen of horizontal sections (genres, albums, tracks, artists, radios)
 * from a HomeModel delivered by HomeVM through LiveData. initViews wires pull-to-refresh, search
 * and the view model observers, then lazyLoad or a pull calls fetchHome, which shows the empty
 * state when the bundle config is invalid outside test mode, or else asks the view model to load.
 * Response states drive the progress bar and refresh spinner in handleResponseState, while results
 * pass through processHomeResult into showHome, which rebuilds every section with the generic
 * createSection. Each section's recycler is kept in a field so updateTrackFavorite can refresh
 * just the changed row later.
 */
package app.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.brivetor.music.app.R
import com.brivetor.music.app.baselibs.view.BaseRecyclerView
import com.brivetor.music.app.baselibs.view.CircularProgressBar
import com.brivetor.music.app.ui.main.MainActivity
import com.music.base.entity.AppResponse
import com.music.base.entity.AppResult
import com.music.data.model.AlbumModel
import com.music.data.model.ArtistModel
import com.music.data.model.GenreModel
import com.music.data.model.HomeModel
import com.music.data.model.TrackModel

import app.base.adapter.ItemAdapter
import app.base.adapter.ItemClickListener
import app.base.adapter.ItemLongClickListener
import app.base.callback.ResultCallback
import app.base.fragment.BaseFragment
import app.util.SystemHelper
import app.listener.AdListener2
import app.track.adapter.AlbumAdapter
import app.track.adapter.ArtistAdapter
import app.track.adapter.GenreAdapter
import app.track.adapter.TrackAdapter
import app.viewmodel.HomeVM
import app.logging.AppLogger
import lib.common.data.api.ApiRepository

import java.util.ArrayList

class HomeTabFragment : BaseFragment() {
    
    /**
     * Set in initViews by casting the host activity; any use before initViews throws because it is
     * lateinit.
     */
    private lateinit var context: MainActivity
    /**
     * Each section recycler is reassigned on every showHome and is null when its list was null or
     * empty, because createSection returns null then.
     */
    private var genresRecycler: BaseRecyclerView? = null
    private var trendingAlbumsRecycler: BaseRecyclerView? = null
    private var newestAlbumsRecycler: BaseRecyclerView? = null
    private var newestTracksRecycler: BaseRecyclerView? = null
    private var trendingTracksRecycler: BaseRecyclerView? = null
    private var artistsRecycler: BaseRecyclerView? = null
    private var radiosRecycler: BaseRecyclerView? = null

    /**
     * The model currently on screen; showHome calls onDestroy on the previous instance when it is
     * replaced, and the fragment's onDestroy releases it too.
     */
    private var homeModel: HomeModel? = null
    private lateinit var viewModel: HomeVM

    /**
     * Read from the bundle config in initViews and again on each fetchHome, then handed to every
     * adapter.
     */
    private lateinit var urlHost: String
    /**
     * Pixel widths for section items, computed once in initViews from the screen width.
     */
    private var albumItemSize: Int = 0
    private var artistItemSize: Int = 0
    private var trackItemSize: Int = 0

    /**
     * Shared by all track sections; forwards a favorite change from a row to the view model
     * together with its radio flag.
     */
    private val trackListener = object : AdListener2 {
        override fun onTrackChanged(trackModel: TrackModel, isRadio: Boolean) {
            viewModel.setTrackFavorite(trackModel, isRadio)
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_tab_home

    override fun initViews() {
        context = activity as MainActivity

        // Pulls go through refreshOrLoad, so they are ignored while the full-screen progress bar
        // is up.
        rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshOrLoad() }
        rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAccent))
        rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled = true
        urlHost = context.bundleConfig().urlHost()

        // Worked example with a 1080 px screen and a 24 px margin: albums (1080 - 72) / 2.5 = 403,
        // artists (1080 - 96) / 3.5 = 281, tracks 1080 - 144 = 936, so about two and a half albums
        // or three and a half artists fit across.
        val dimen: Int = context.resources.getDimensionPixelOffset(R.dimen.dialog_margin)
        albumItemSize =
            ((context.screenWidth() - 3 * dimen) / 2.5f).toInt()
        artistItemSize =
            ((context.screenWidth() - 4 * dimen) / 3.5f).toInt()
        trackItemSize = context.screenWidth() - 6 * dimen

        // The IME search action hides the keyboard and opens search with the typed text, or with
        // an empty string when the text is null; returning true consumes the action, while other
        // actions return false so default handling still runs.
        view!!.findViewById<AppCompatEditText>(R.id.edSearch).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                SystemHelper.hideKeyboard(activity(), view!!.findViewById<AppCompatEditText>(R.id.edSearch))
                openSearch(view!!.findViewById<AppCompatEditText>(R.id.edSearch).text?.toString() ?: "")
                true
            } else {
                false
            }
        }

        // Must run before lazyLoad, since fetchHome uses viewModel; the first load then starts
        // only if the fragment is visible to the user.
        setupViewModel()

        // Load lazy
        if (isUserVisibleState()) lazyLoad()
    }

    override fun lazyLoad() {
        // The loading-state flag makes lazyLoad start at most one load; the first load reads from
        // cache without refresh, which hides the content and shows the progress bar.
        if (isLoadingState()) return
        setLoadingState(true)
        fetchHome(refresh = false, fromCache = true)
    }

    /**
     * Releases the shown model when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        homeModel?.onDestroy()
        homeModel = null
    }

    fun refreshOrLoad() {
        // A visible progress bar means a load is already running, so the pull spinner is just
        // stopped; otherwise a refresh bypasses the cache and, with refresh true, keeps the
        // current content visible.
        val progressBarVisible = rootView.findViewById<CircularProgressBar>(R.id.fragmentProgressBar).visibility == View.VISIBLE
        if (progressBarVisible) {
            rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(false)
        } else {
            fetchHome(refresh = true, fromCache = false)
        }
    }

    /**
     * Finds the changed track in the trending, newest and radio lists and notifies only that row;
     * an index below zero means the track is not in that list. The radio step returns early when
     * that section has no TrackAdapter, and any exception is caught and printed so a failed update
     * does not end the call with an error.
     */
    fun updateTrackFavorite(trackModel: TrackModel) {
        try {
            val trendingTracksAdapter = trendingTracksRecycler?.adapter as? TrackAdapter
            if (trendingTracksAdapter != null) {
                val trendingTracksIndex = viewModel.findTrackIndex(homeModel?.trendingSongs, trackModel, trackModel.isFavorite)
                if (trendingTracksIndex >= 0) trendingTracksAdapter.notifyItemChanged(trendingTracksIndex)
            }

            val newestTrackAdapter = newestTracksRecycler?.adapter as? TrackAdapter
            if (newestTrackAdapter != null) {
                val newestTrackIndex = viewModel.findTrackIndex(homeModel?.newestSongs, trackModel, trackModel.isFavorite)
                if (newestTrackIndex >= 0) newestTrackAdapter.notifyItemChanged(newestTrackIndex)
            }

            val radiosTracksAdapter = radiosRecycler?.adapter as? TrackAdapter ?: return
            val radiosIndex = viewModel.findTrackIndex(homeModel?.trendingRadios, trackModel, trackModel.isFavorite)
            if (radiosIndex >= 0) radiosTracksAdapter.notifyItemChanged(radiosIndex)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun handleResponseState(response: AppResponse) {
        // Any state other than loading ends the loading UI. Loading shows the progress bar, unless
        // the pull-to-refresh spinner is already showing.
        if (response.state != AppResponse.STATE_LOADING) {
            // Dismiss progress if necessary
            setProgressVisible(false)
            // Hide the refresh, to close the pull refresh
            val swipeRefresh: SwipeRefreshLayout? = rootView.findViewById(R.id.refreshLayout)
            swipeRefresh?.setRefreshing(false)
        } else {
            // Check if the refresh is on pull, StopRefresh
            val refreshing = rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isRefreshing
            // Only one indicator shows at a time: after a pull the spinner is already visible, so
            // the progress bar stays hidden.
            if (!refreshing) setProgressVisible(true)
        }
    }

    fun processHomeResult(result: AppResult<HomeModel>) {
        try {
            // To display items from cache, with error msg
            AppLogger.log("MUSIC_IPTV", "=========>processHome msg=${result.msg}==>status=${result.status}==>size=${result.datas?.size}")
            // A result that is not online-OK still shows cached or test data; only when there is
            // neither does the no-data message appear.
            if (!result.isResultOnlineOk) {
                if (!fragmentState!!.hasCache() && !fragmentState!!.isTestMode()) {
                    showEmptyState(getString(R.string.title_no_data))
                } else {
                    // firstModel may be null, in which case showHome shows the empty message.
                    showHome(result.firstModel())
                }
            } else {
                // Load from server
                showHome(result.firstModel())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun openSearch(query: String) {
        // Opens the list screen as a music search, with source 1 and the query.
        context.openList(R.string.title_search_music, ApiRepository.TYPE_SEARCH, 1, "music", query)
    }

    /**
     * Detaches every section's adapter; showHome calls this before removing the section views.
     */
    fun clearAdapters() {
        trendingAlbumsRecycler?.adapter = null
        trendingTracksRecycler?.adapter = null
        genresRecycler?.adapter = null
        newestAlbumsRecycler?.adapter = null
        artistsRecycler?.adapter = null
        radiosRecycler?.adapter = null
        newestTracksRecycler?.adapter = null
    }

    fun showHome(homeModel: HomeModel?) {
        // Every call wipes all sections, so each result fully replaces the screen.
        clearAdapters()
        rootView.findViewById<LinearLayout>(R.id.ll_home_container).removeAllViews()
        rootView.findViewById<NestedScrollView>(R.id.scrollView).visibility = View.VISIBLE
        // The search box and its label show only when there is a model.
        rootView.findViewById<AppCompatEditText>(R.id.edSearch).visibility = if (homeModel != null) View.VISIBLE else View.GONE
        rootView.findViewById<AppCompatTextView>(R.id.tvSearch).visibility = if (homeModel == null) View.GONE else View.VISIBLE

        // The identity check keeps the same instance, arriving again, from being destroyed while
        // it is shown.
        if (this.homeModel !== homeModel) this.homeModel?.onDestroy()
        this.homeModel = homeModel
        // Sections are appended in call order, so this order is the on-screen order top to bottom;
        // with no model the empty message depends on whether the bundle config is valid.
        if (homeModel != null) {
            genresRecycler = createGenreSection(this.homeModel?.genres)

            trendingAlbumsRecycler = createAlbumSection(R.string.title_trending_albums, this.homeModel?.trendingAlbums, 1)
            newestAlbumsRecycler = createAlbumSection(R.string.title_newest_albums, this.homeModel?.newestAlbums, 2)

            trendingTracksRecycler = createTrackSection(R.string.title_trending_tracks, this.homeModel?.trendingSongs, 1)
            // Newest tracks pass source 2 so that see-more opens the newest list rather than the
            // trending one.
            newestTracksRecycler = createTrackSection(R.string.title_newest_tracks, this.homeModel?.newestSongs, source = 2)

            artistsRecycler = createArtistSection(this.homeModel?.trendingArtists)
            // Radios reuse the track section but pass the media type live to their see-more list.
            radiosRecycler = createTrackSection(R.string.title_trending_radio, this.homeModel?.trendingRadios, 1, mediaType = "live")
        } else {
            // Empty
            showEmptyState(getString(if (context.bundleConfig().isValid()) R.string.title_no_data else R.string.info_add_bundle))
        }
    }

    fun setupViewModel() {
        // The view model is scoped to this fragment and built by the activity's factory; it shares
        // fragmentState so it can read the cache and test flags.
        viewModel = ViewModelProvider(this, context.viewModelFactory())[HomeVM::class.java]
        viewModel.setState(fragmentState)
        // Observe the Response
        viewModel.responseData().observe(this, Observer { response -> handleResponseState(response) })
        // Observe the Result
        viewModel.resultData().observe(this, Observer { result -> processHomeResult(result) })

        // Observer Track Favorite
        viewModel.favoriteData().observe(this, Observer { result -> activity().updateFavorite(result) })

        // AppResultCallback Cache
        viewModel.setCacheCallback(object : ResultCallback<HomeModel> {
            override fun onResult(models: ArrayList<HomeModel>?, state: Int, fromCache: Boolean, canceled: Boolean) {
                // Skips only an empty list; a null list passes this check, but then homeItem is
                // null and syncHome is skipped.
                if (models?.isEmpty() != true) {
                    // Update Favorite
                    val homeItem = models?.firstOrNull()

                    if (homeItem != null) {
                        viewModel.syncHome(homeItem)
                    }
                    // Data not from cache, while the network is connected, is posted with the
                    // from-cache status to resultData, whose observer sends it to
                    // processHomeResult; postValue allows the callback to arrive off the main
                    // thread.
                    if (!fromCache && SystemHelper.isNetworkConnected(activity())) {
                        val result: AppResult<HomeModel> = AppResult(HomeVM.STATUS_FROM_CACHE, "read from cache")
                        result.datas = models
                        viewModel.resultData().postValue(result)
                    }
                }
            }
        })
    }

    /**
     * Showing progress also pauses the empty-state animation and hides that layout; hiding
     * progress does not bring the empty state back.
     */
    fun setProgressVisible(on: Boolean) {
        rootView.findViewById<CircularProgressBar>(R.id.fragmentProgressBar).visibility = if (on) View.VISIBLE else View.GONE
        if (on) {
            rootView.findViewById<LottieAnimationView>(R.id.animation_view).pauseAnimation()
            rootView.findViewById<LinearLayout>(R.id.layoutEmptyState).visibility = View.GONE
        }
    }

    /**
     * Sets the message, shows the empty layout and starts its animation.
     */
    fun showEmptyState(msg: String) {
        rootView.findViewById<AppCompatTextView>(R.id.tvTitleEmpty).text = msg
        rootView.findViewById<LinearLayout>(R.id.layoutEmptyState).visibility = View.VISIBLE
        rootView.findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
    }

    fun <T> createSection(@StringRes sectionTitle: Int, list: ArrayList<T>?, factory: (ArrayList<T>) -> ItemAdapter<T>,
        onSeeMore: () -> Unit
    ): BaseRecyclerView? {
        // A null or empty list returns null before anything is inflated, so empty sections leave
        // no header behind.
        val size: Int = list?.size ?: 0
        if (size == 0) {
            return null
        }

        // Inflated without attaching, then added below with MATCH_PARENT width and WRAP_CONTENT
        // height; a title of 0 gives an empty header.
        val sectionLayout = LayoutInflater.from(context).inflate(R.layout.item_home_horizontal_list, rootView.findViewById<LinearLayout>(R.id.ll_home_container), false)
        sectionLayout.findViewById<AppCompatTextView>(R.id.tvTitleHeader).text = if (sectionTitle != 0) context.getString(sectionTitle) else ""

        sectionLayout.findViewById<BaseRecyclerView>(R.id.horizontalRecyclerView).setupHorizontal()

        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rootView.findViewById<LinearLayout>(R.id.ll_home_container).addView(sectionLayout, layoutParams)

        // "See more" is only offered for sections with at least 10 items
        sectionLayout.findViewById<AppCompatTextView>(R.id.btnSeeMore).visibility = if (size < 10) View.GONE else View.VISIBLE
        sectionLayout.findViewById<AppCompatTextView>(R.id.btnSeeMore).setOnClickListener(SeeMoreClickListener(onSeeMore))

        // The factory gets the list, known to be non-null here, and the section's recycler is
        // returned so the caller can keep it.
        sectionLayout.findViewById<BaseRecyclerView>(R.id.horizontalRecyclerView).adapter = factory(list!!)
        return sectionLayout.findViewById(R.id.horizontalRecyclerView)
    }

    /**
     * Album rows open their detail screen; see-more opens the album list with the given source, 1
     * for trending and 2 for newest in showHome.
     */
    fun createAlbumSection(@StringRes sectionTitle: Int, list: ArrayList<AlbumModel>?, source: Int): BaseRecyclerView? {
        return createSection(sectionTitle, list, { f ->
            AlbumAdapter(activity(), f, urlHost, albumItemSize).apply {
                setOnItemClickListener(object : ItemClickListener<AlbumModel> {
                    override fun onItemClick(albumModel: AlbumModel) {
                        activity().openDetail(albumModel)
                    }
                })
            }
        },{
            activity().openList(sectionTitle, ApiRepository.TYPE_ALBUMS, source)
        })
    }

    /**
     * Artist rows open their detail screen; see-more opens the artist list with source 1.
     */
    fun createArtistSection(list: ArrayList<ArtistModel>?): BaseRecyclerView? {
        return createSection(R.string.title_trending_artist, list, { f ->
            ArtistAdapter(activity(), f, urlHost, artistItemSize).apply {
                setOnItemClickListener(object : ItemClickListener<ArtistModel> {
                    override fun onItemClick(artistModel: ArtistModel) {
                        activity().openDetail(artistModel)
                    }
                })
            }
        },{
            activity().openList(R.string.title_trending_artist, ApiRepository.TYPE_ARTISTS, 1)
        })
    }

    /**
     * Genre cells use the album width; see-more opens the genre list without a source.
     */
    fun createGenreSection(list: ArrayList<GenreModel>?): BaseRecyclerView? {
        return createSection(R.string.title_genres, list, { f ->
            GenreAdapter(activity(), f, urlHost, albumItemSize).apply {
                setOnItemClickListener(object : ItemClickListener<GenreModel> {
                    override fun onItemClick(genreModel: GenreModel) {
                        activity().openDetail(genreModel)
                    }
                })
            }
        }, {
            activity().openList(R.string.title_genres, ApiRepository.TYPE_GENRES)
        })
    }

    /**
     * A row tap plays the track and passes the section's whole list along; a long press shows the
     * track menu at that row's view.
     */
    fun createTrackSection(@StringRes sectionTitle: Int, list: ArrayList<TrackModel>?, source: Int = 1, mediaType: String = "music"): BaseRecyclerView? {
        return createSection(sectionTitle, list, { f ->
            TrackAdapter(activity(), f, urlHost, trackItemSize).apply {
                setOnItemClickListener(object : ItemClickListener<TrackModel> {
                    override fun onItemClick(model: TrackModel) {
                        activity().playTrack(model, f)
                    }
                })
                setTrackListener(trackListener)
                setOnItemLongClickListener(object : ItemLongClickListener<TrackModel> {
                    override fun onItemLongClick(view: View, model: TrackModel) {
                        activity().showTrackMenu(view, model)
                    }
                })
            }
        },{
            activity().openList(sectionTitle, ApiRepository.TYPE_TRACKS, source, mediaType)
        })
    }

    /**
     * Returns the activity cached in initViews.
     */
    fun activity(): MainActivity {
        return context
    }

    fun fetchHome(refresh: Boolean, fromCache: Boolean) {
        // A first load hides the content and shows the progress bar; a refresh leaves the current
        // sections visible.
        if (!refresh) {
            rootView.findViewById<NestedScrollView>(R.id.scrollView).visibility = View.GONE
            setProgressVisible(true)
        }

        // Re-read on each fetch, so a changed bundle config applies to the next adapters.
        urlHost = context.bundleConfig().urlHost()
        val isValid: Boolean = context.bundleConfig().isValid()
        // A null fragmentState counts as not in test mode.
        val isTest: Boolean = fragmentState?.isTestMode() ?: false
        // Without a valid bundle the empty state is shown instead of loading
        if (!isValid && !isTest) {
            // Stops both indicators before showHome(null) shows the no-data or add-bundle message.
            rootView.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).setRefreshing(false)
            setProgressVisible(false)
            showHome(null)
        } else {
            // Updates the online flag with the current connectivity before the load starts.
            viewModel.currentState()?.setOnline(SystemHelper.isNetworkConnected(context))
            viewModel.loadData(refresh, fromCache, getArgsState())
        }
    }
}
