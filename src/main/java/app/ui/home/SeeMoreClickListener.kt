/*
 * Wraps a no-argument callback as a click listener, run on each click.
 */
package app.ui.home

import android.view.View

class SeeMoreClickListener(private val onSeeMore: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        onSeeMore()
    }
}
