/*
 * Turns ItemAdapter rows into data-bound track rows. onCreateViewHolder reuses the base inflation
 * and sizing, then wraps the same view in an ItemTrackBinding. bindItem pushes the track, context,
 * listener and host into that binding.
 */
package app.track.adapter

import android.content.Context
import android.view.ViewGroup
import app.base.ItemHolder
import app.base.adapter.ItemAdapter
import app.listener.AdListener2
import com.brivetor.music.app.R
import com.brivetor.music.app.databinding.ItemTrackBinding
import com.music.data.model.TrackModel
import java.util.ArrayList

/**
 * Track rows of the home tab, bound through ItemTrackBinding; the favourite button tells the
 * track listener.
 */
class TrackAdapter(context: Context, items: ArrayList<TrackModel>, urlHost: String, itemSize: Int) :
    ItemAdapter<TrackModel>(context, items, urlHost, itemSize) {
    private var trackListener: AdListener2? = null

    fun setTrackListener(listener: AdListener2?) {
        trackListener = listener
    }

    override fun getItemLayout() = R.layout.item_track

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = super.onCreateViewHolder(parent, viewType).itemView
        // Only the base holder's view is kept, so the row is inflated and sized once.
        return ItemHolder(view, ItemTrackBinding(null, view))
    }

    override fun bindItem(holder: ItemHolder, item: TrackModel) {
        holder.binding<ItemTrackBinding>().run {
            track = item
            this.context = this@TrackAdapter.context
            // setTrackListener takes effect only for rows bound after the call, since the value is
            // copied into each binding here.
            listener = trackListener
            urlHost = this@TrackAdapter.urlHost
            // The setters above only mark the binding dirty, so this runs executeBindings now
            // rather than leaving the row stale.
            executePendingBindings()
        }
    }
}
