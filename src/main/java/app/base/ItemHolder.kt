package app.base

import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of the app's lists, with its data binding when the row has one.
 */
open class ItemHolder(itemView: View, private val dataBinding: ViewDataBinding? = null) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Call only on holders built with a binding: without one the cast yields null, and the caller
     * fails on first use.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewDataBinding> binding(): T = dataBinding as T
}
