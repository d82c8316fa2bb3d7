/*
 * Drives a list that mixes ordinary rows with native ad rows. getItemViewType asks the subclass's
 * hasNativeAd about each position. onCreateViewHolder inflates the fixed ad row layout for ads and
 * a data-binding layout for everything else. onBindViewHolder routes ad holders to bindNativeAd
 * and the rest to bindItem. bindAd is a helper that loads a fresh ad into a row and stores it on
 * the row's model, so the model's destroy releases it.
 */
package app.track.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import app.ads.facebook.AdManagerBase
import app.ads.facebook.FacebookAdManager
import app.ads.facebook.FacebookNativeAdModel
import app.base.ItemHolder
import app.base.adapter.ItemClickListener
import com.brivetor.music.app.R
import com.facebook.ads.NativeAdLayout
import com.music.data.model.BaseNativeAdModel
import java.util.ArrayList

/**
 * Wraps a binding so that ItemHolder.binding() returns it; onBindViewHolder relies on this for
 * non-ad rows.
 */
class TrackHolder(binding: ViewDataBinding) : ItemHolder(binding.root, binding)

/**
 * An ad row: the layout the native ad is filled into, and the text shown until it loads.
 */
class NativeAdHolder(view: View) : ItemHolder(view) {
    /**
     * Both views must exist in item_native_ad_row, or building the holder throws because the
     * properties are non-null.
     */
    val adLayout: NativeAdLayout = view.findViewById(R.id.nativeAdLayout)
    val placeholder: TextView = view.findViewById(R.id.tvAdPlaceholder)
}

/**
 * A list whose items either are rows bound through data binding or carry a native ad and are
 * rendered as ad rows.
 */
abstract class BaseNativeAdAdapter<T>(
    val context: Context,
    val items: ArrayList<T>?,
    val targetView: View?,
    val adManager: AdManagerBase?
) : RecyclerView.Adapter<ItemHolder>() {
    private var clickListener: ItemClickListener<T>? = null

    abstract fun getItemLayout(viewType: Int): Int
    abstract fun createHolder(viewGroup: ViewGroup, viewType: Int, binding: ViewDataBinding): ItemHolder
    abstract fun bindItem(holder: ItemHolder, position: Int)
    abstract fun hasNativeAd(item: T?): Boolean
    abstract fun bindNativeAd(item: T, holder: NativeAdHolder)

    fun setOnItemClickListener(listener: ItemClickListener<T>?) {
        clickListener = listener
    }

    /**
     * A null list shows as empty.
     */
    override fun getItemCount() = items?.size ?: 0

    /**
     * For a null list or an out-of-range position, hasNativeAd receives null and decides the type
     * on its own.
     */
    override fun getItemViewType(position: Int) = if (hasNativeAd(items?.getOrNull(position))) TYPE_AD else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val inflater = LayoutInflater.from(context)
        // Ad rows skip data binding, so their holder has no binding.
        if (viewType == TYPE_AD) return NativeAdHolder(inflater.inflate(R.layout.item_native_ad_row, parent, false))
        val binding: ViewDataBinding = DataBindingUtil.inflate(inflater, getItemLayout(viewType), parent, false)
        return createHolder(parent, viewType, binding)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // A null list gives an item count of 0, so RecyclerView requests no bind for it.
        val item = items!![position]
        if (holder is NativeAdHolder) {
            bindNativeAd(item, holder)
            return
        }
        // Only non-ad rows get the click listener, because ad rows return before this line.
        holder.itemView.setOnClickListener { clickListener?.onItemClick(item) }
        bindItem(holder, position)
        // Flushes bindItem's changes now, so the row has its final content before layout. The
        // holder must carry the binding that createHolder was given.
        holder.binding<ViewDataBinding>().executePendingBindings()
    }

    /**
     * Loads the row's native ad into the holder's layout; the model keeps the ad so it is
     * destroyed with the screen.
     */
    fun bindAd(nativeAd: BaseNativeAdModel?, holder: NativeAdHolder) {
        // Any other model type, or a null manager, leaves the row untouched.
        val model = nativeAd as? FacebookNativeAdModel ?: return
        val manager = adManager ?: return
        // The holder may be recycled from a row that showed an ad, so old ad views are cleared and
        // the placeholder is shown again.
        holder.adLayout.removeAllViews()
        holder.placeholder.visibility = View.VISIBLE
        // Destroys the model's previous ad before replacing it, so rebinding the same row does not
        // keep the old ad alive.
        model.onDestroyAds()
        // A missing native id is passed on as an empty string.
        model.ad = FacebookAdManager.loadNativeAd(context, manager.nativeLayout, manager.getNativeId() ?: "",
            holder.adLayout, holder.placeholder, null)
    }

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_AD = 1
    }
}
