/*
 * Gives screens one-call setup of a linear layout manager in either direction, plus a plain
 * ProgressBar subclass used as the loading spinner.
 */
package com.brivetor.music.app.baselibs.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class BaseRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    fun setupHorizontal() {
        // Not reversed, so the first item sits at the start.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    fun setupVertical() {
        // Each call installs a fresh manager and replaces any set before, such as a grid.
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }
}

/**
 * A round, indeterminate progress spinner.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs)
