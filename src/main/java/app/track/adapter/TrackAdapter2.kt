/*
 * Binds track rows for a list adapter that can mix native ads among tracks. Each regular row's
 * binding receives the track plus the adapter's context, listener, ad manager and URL host. Items
 * whose nativeAd is set are treated as ad rows and passed to bindAd instead. The listener should
 * be set before rows bind, since it is read at bind time.
 */
package app.track.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import app.ads.facebook.AdManagerBase
import app.base.ItemHolder
import app.listener.AdListener2
import com.brivetor.music.app.R
import com.brivetor.music.app.databinding.ItemTrackBinding
import com.music.data.model.TrackModel
import java.util.ArrayList

class TrackAdapter2(
    context: Context,
    tracks: ArrayList<TrackModel>?,
    targetView: View?,
    adManager: AdManagerBase?,
    val urlHost: String
) : BaseNativeAdAdapter<TrackModel>(context, tracks, targetView, adManager) {
    private var listener: AdListener2? = null
    override fun getItemLayout(viewType: Int) = R.layout.item_track

    override fun createHolder(viewGroup: ViewGroup, viewType: Int, binding: ViewDataBinding) =
        TrackHolder(binding)

    /**
     * Every regular row uses item_track and a TrackHolder, so the binding is cast to
     * ItemTrackBinding.
     */
    override fun bindItem(holder: ItemHolder, position: Int) {
        holder.binding<ItemTrackBinding>().run {
            // Assumes items is non-null whenever a regular row is bound.
            track = items!![position]
            this.context = this@TrackAdapter2.context
            listener = this@TrackAdapter2.listener
            adManager = this@TrackAdapter2.adManager
            urlHost = this@TrackAdapter2.urlHost
        }
    }

    override fun hasNativeAd(item: TrackModel?) = item?.nativeAd != null
    override fun bindNativeAd(item: TrackModel, holder: NativeAdHolder) {
        bindAd(item.nativeAd, holder)
    }

    /**
     * Rows already bound keep the previous listener until they are bound again.
     */
    fun setListener(listener: AdListener2?) {
        this.listener = listener
    }
}
