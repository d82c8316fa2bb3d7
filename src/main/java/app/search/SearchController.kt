/*
 * Wraps an AppCompat SearchView so that a screen can style it and get its submit, text-change,
 * expand and close events through one SearchListener. A view is bound either directly or from a
 * menu item's action view. The styling helpers and close act on the stored view, so they do
 * nothing until a view is bound.
 */
package app.search

import android.view.Menu
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import app.base.BaseActivity
import app.util.SystemHelper
import com.brivetor.music.app.R

class SearchController(private val activity: BaseActivity) {

    /**
     * Null until a view is bound; every helper below reads this field rather than taking a view
     * argument.
     */
    private var searchView: SearchView? = null

    var listener: SearchListener? = null

    /**
     * Cached so that a hint set before binding is still applied when bindSearchView runs.
     */
    private var queryHint = ""

    fun attachToMenu(menu: Menu, @IdRes menuItemId: Int) {
        // The item's action view must be a SearchView, or the cast throws.
        bindSearchView(menu.findItem(menuItemId).actionView as SearchView)
    }

    fun bindSearchView(searchView: SearchView) {
        // Stored before the apply block because setTextColors and setSearchIcon act on this field;
        // in the other order a first binding would skip the styling.
        this.searchView = searchView

        searchView.apply {
            setTextColors(R.color.search_main_color, R.color.search_hint_color)
            setSearchIcon(R.drawable.ic_menu_search_24dp)
            try {
                // Removes the submit button's image; a failed lookup is only logged, and binding
                // goes on.
                findViewById<ImageView>(R.id.search_go_btn)?.setImageDrawable(null)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(keyword: String): Boolean {
                    // Submitting hides the soft keyboard before the listener sees the query.
                    SystemHelper.hideKeyboard(activity, searchView)
                    listener?.onQuerySubmit(keyword)
                    // Returning true marks the submit as handled, so the SearchView does not run
                    // its default submit action.
                    return true
                }

                override fun onQueryTextChange(keyword: String): Boolean {
                    listener?.onQueryChange(keyword)
                    return true
                }
            })

            setOnSearchClickListener {
                // Reads the field, so after a rebind this expands whichever view was bound last.
                this@SearchController.searchView!!.onActionViewExpanded()
                listener?.onSearchClick()
            }

            setOnCloseListener {
                listener?.onClose()
                // Returning true overrides SearchView's default close behaviour of clearing the
                // text and collapsing.
                true
            }

            setQueryHint(this@SearchController.queryHint)
            isSubmitButtonEnabled = false
        }
    }

    fun setQueryHint(value: String) {
        queryHint = value
        // Before a view is bound, only the cached hint changes.
        searchView?.queryHint = value
    }

    // Currently a no-op.
    fun setMenuIconRes(@DrawableRes resId: Int) {
    }

    fun setSearchIcon(resId: Int) {
        searchView?.let {
            try {
                it.findViewById<ImageView>(R.id.search_button)?.setImageResource(resId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setTextColors(@ColorRes textColorRes: Int, @ColorRes hintColorRes: Int) {
        searchView?.apply {
            findViewById<EditText>(R.id.search_src_text).apply {
                setTextColor(ContextCompat.getColor(activity, textColorRes))
                setHintTextColor(ContextCompat.getColor(activity, hintColorRes))
            }
        }
    }

    fun close() {
        searchView?.let {
            // Only an expanded view is reset; passing false to setQuery clears the text without
            // submitting it.
            if (!it.isIconified) {
                it.setQuery("", false)
                it.isIconified = true
                it.onActionViewCollapsed()

                SystemHelper.hideKeyboard(activity, it)
            }
        }
    }

    /**
     * Returns whether the search was open, closing it if so; e.g. isIconified false → close() runs
     * and the result is true; iconified or unbound → false, and nothing happens.
     */
    fun closeIfOpen() = !(searchView?.isIconified ?: true).also { if (!it) close() }
}
