/*
 * Shows one list of items fetched as a single page. The arguments hold either an entity, whose
 * tracks are fetched, or a list type, source, media type and query. initViews shows the spinner,
 * runs the request on a plain background thread and posts the result to the main thread. There,
 * showItems picks a two-column card grid when the first item is a genre, artist or album, and a
 * vertical track list otherwise. Clicks open a detail screen or play a track through MainActivity,
 * and updateFavorite later redraws matching track rows.
 */
package app.ui.list

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.adapter.ItemClickListener
import app.base.fragment.BaseFragment
import app.listener.AdListener2
import app.track.adapter.AlbumAdapter
import app.track.adapter.ArtistAdapter
import app.track.adapter.CardAdapter
import app.track.adapter.GenreAdapter
import app.track.adapter.TrackAdapter2
import com.brivetor.music.app.R
import com.brivetor.music.app.baselibs.view.BaseRecyclerView
import com.brivetor.music.app.baselibs.view.CircularProgressBar
import com.brivetor.music.app.ui.main.MainActivity
import com.music.base.entity.AppResult
import com.music.base.entity.BaseEntity
import com.music.data.model.AlbumModel
import com.music.data.model.ArtistModel
import com.music.data.model.GenreModel
import com.music.data.model.TrackModel
import lib.common.data.api.ApiRepository
import java.util.ArrayList

/**
 * The list screen: "See more", search results, or the tracks of an album, artist or genre.
 */
class ListFragment : BaseFragment() {
    /**
     * Set in initViews; showItems and the click listeners rely on it having run.
     */
    private lateinit var activity: MainActivity
    /**
     * Carries results from the worker thread to the main thread; onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun getLayoutId() = R.layout.fragment_list

    override fun initViews() {
        activity = requireActivity() as MainActivity
        val args = requireArguments()
        // newList and newDetail always put a title; a bundle without one shows an empty title.
        rootView.findViewById<TextView>(R.id.tvListTitle).text = args.getString(ARG_TITLE)
        setLoadingState(true)
        val api = activity.getAppComponent().apiRepository()
        @Suppress("DEPRECATION")
        val entity = args.getParcelable<Parcelable>(ARG_ENTITY) as? BaseEntity
        // The request blocks, so it runs off the main thread. If the fragment's view is gone when
        // the result is posted, the posted block does nothing.
        Thread {
            val result: AppResult<Any> = if (entity != null) {
                @Suppress("UNCHECKED_CAST")
                (api.tracksOf(entity, 0, PAGE_SIZE) as AppResult<Any>)
            } else {
                // A missing media type defaults to "music" and a missing query to an empty string.
                api.list(args.getInt(ARG_TYPE), args.getInt(ARG_SOURCE), args.getString(ARG_MEDIA_TYPE) ?: "music",
                    args.getString(ARG_QUERY) ?: "", 0, PAGE_SIZE)
            }
            // view is null once the view is destroyed, so a late result is dropped rather than
            // touching rootView. A null datas becomes an empty list.
            handler.post { if (view != null) showItems(result.datas ?: ArrayList()) }
        }.start()
    }

    override fun setLoadingState(isLoading: Boolean) {
        super.setLoadingState(isLoading)
        // Needs rootView, so this can only run after onCreateView.
        rootView.findViewById<CircularProgressBar>(R.id.listProgressBar).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    @Suppress("UNCHECKED_CAST")
    private fun showItems(items: ArrayList<Any>) {
        setLoadingState(false)
        // The empty label shows for an empty result, and the recycler still gets a track adapter
        // with no rows.
        rootView.findViewById<TextView>(R.id.tvListEmpty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        val recycler = rootView.findViewById<BaseRecyclerView>(R.id.listRecycler)
        val urlHost = activity.bundleConfig().urlHost()
        // The first item's class alone picks the adapter for the whole list; a first GenreModel,
        // for example, makes every item be cast as a genre.
        val cards: CardAdapter<out BaseEntity>? = when (items.firstOrNull()) {
            is GenreModel -> GenreAdapter(activity, items as ArrayList<GenreModel>, urlHost, 0).apply { setOnItemClickListener(detail()) }
            is ArtistModel -> ArtistAdapter(activity, items as ArrayList<ArtistModel>, urlHost, 0).apply { setOnItemClickListener(detail()) }
            is AlbumModel -> AlbumAdapter(activity, items as ArrayList<AlbumModel>, urlHost, 0).apply { setOnItemClickListener(detail()) }
            else -> null
        }
        if (cards != null) {
            // Cards go into a two-column grid; the itemSize of 0 keeps their layout width.
            recycler.layoutManager = GridLayoutManager(activity, 2)
            recycler.adapter = cards
            return
        }
        // Any result that did not produce cards, including an empty one, is treated as tracks.
        val tracks = items as ArrayList<TrackModel>
        recycler.setupVertical()
        recycler.adapter = TrackAdapter2(activity, tracks, recycler, activity.adManager, urlHost).apply {
            setListener(object : AdListener2 {
                // Favourite presses go to MainActivity.toggleFavorite; the isRadio flag is not
                // passed on.
                override fun onTrackChanged(trackModel: TrackModel, isRadio: Boolean) = activity.toggleFavorite(trackModel)
            })
            setOnItemClickListener(object : ItemClickListener<TrackModel> {
                // Passes the whole loaded list along with the clicked track.
                override fun onItemClick(item: TrackModel) = activity.playTrack(item, tracks)
            })
        }
    }

    /**
     * One generic listener serves all three card adapters and opens the clicked entity's detail.
     */
    private fun <T : BaseEntity> detail() = object : ItemClickListener<T> {
        override fun onItemClick(item: T) = activity.openDetail(item)
    }

    /**
     * Redraws the rows showing the track after its favourite changed elsewhere.
     */
    fun updateFavorite(track: TrackModel) {
        // Does nothing before results arrive, after the view is gone, or when the list shows
        // cards.
        val adapter = view?.findViewById<RecyclerView>(R.id.listRecycler)?.adapter as? TrackAdapter2 ?: return
        adapter.items?.forEachIndexed { index, item ->
            if (item == track) {
                item.isFavorite = track.isFavorite
                adapter.notifyItemChanged(index)
            }
        }
    }

    override fun onDestroy() {
        // Drops a result still waiting in the queue, so showItems does not run after destroy.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * Both requests ask for items starting at offset 0, at most 100 of them, and no further
         * pages are fetched.
         */
        const val PAGE_SIZE = 100
        private const val ARG_TITLE = "title"
        private const val ARG_TYPE = "type"
        private const val ARG_SOURCE = "source"
        private const val ARG_MEDIA_TYPE = "media_type"
        private const val ARG_QUERY = "query"
        private const val ARG_ENTITY = "entity"

        fun newList(title: String, type: Int, source: Int, mediaType: String, query: String) = ListFragment().apply {
            arguments = Bundle().apply {
                // A non-empty query is added to the title: title "Search" with query "jazz" gives
                // "Search: jazz".
                putString(ARG_TITLE, if (query.isEmpty()) title else "$title: $query")
                putInt(ARG_TYPE, type)
                putInt(ARG_SOURCE, source)
                putString(ARG_MEDIA_TYPE, mediaType)
                putString(ARG_QUERY, query)
            }
        }

        fun newDetail(title: String, entity: Parcelable) = ListFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putParcelable(ARG_ENTITY, entity)
            }
        }
    }
}
