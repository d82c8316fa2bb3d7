/*
 * Defines the click callbacks that rows report, and a generic adapter that inflates one layout per
 * row, optionally forces the row's width, and wires listeners before handing the row to a
 * subclass's bindItem. The listeners are read when a row is clicked, not when it is bound, so
 * setting them after binding still takes effect.
 */
package app.base.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.base.ItemHolder
import java.util.ArrayList

interface ItemClickListener<T> {
    fun onItemClick(item: T)
}

interface ItemLongClickListener<T> {
    fun onItemLongClick(view: View, item: T)
}

/**
 * An adapter over a list of models: each row is getItemLayout() sized by itemSize (0 keeps the
 * layout's width), bound by bindItem, with click and long-click listeners.
 */
abstract class ItemAdapter<T>(
    val context: Context,
    val items: ArrayList<T>,
    val urlHost: String,
    private val itemSize: Int
) : RecyclerView.Adapter<ItemHolder>() {
    private var clickListener: ItemClickListener<T>? = null
    private var longClickListener: ItemLongClickListener<T>? = null

    abstract fun getItemLayout(): Int

    abstract fun bindItem(holder: ItemHolder, item: T)

    fun setOnItemClickListener(listener: ItemClickListener<T>?) {
        clickListener = listener
    }

    fun setOnItemLongClickListener(listener: ItemLongClickListener<T>?) {
        longClickListener = listener
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val view = LayoutInflater.from(context).inflate(getItemLayout(), parent, false)
        // A positive itemSize replaces the inflated width, e.g. 300 gives a row 300 pixels wide; 0
        // or less keeps the layout's own width. This works because inflating with a parent gives
        // the view layout params.
        if (itemSize > 0) view.layoutParams.width = itemSize
        // The holder carries no data binding; subclasses that need one wrap the view themselves.
        return ItemHolder(view)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        // The item is captured here, so a click reports the model bound at this position until the
        // row is rebound.
        val item = items[position]
        holder.itemView.setOnClickListener { clickListener?.onItemClick(item) }
        holder.itemView.setOnLongClickListener {
            longClickListener?.onItemLongClick(it, item)
            // Returning true only when a listener is set consumes the long press; otherwise the
            // event passes on.
            longClickListener != null
        }
        bindItem(holder, item)
    }
}
