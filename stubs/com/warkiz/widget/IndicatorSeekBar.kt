// Stand-in for IndicatorSeekBar (com.warkiz.widget), which no registry here serves: a seek bar
// whose progress is a 0-100 float, with the members the app calls.
package com.warkiz.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class SeekParams(val seekBar: IndicatorSeekBar, val progressFloat: Float, val fromUser: Boolean)

interface OnSeekChangeListener {
    fun onSeeking(seekParams: SeekParams?)
    fun onStartTrackingTouch(seekBar: IndicatorSeekBar?)
    fun onStopTrackingTouch(seekBar: IndicatorSeekBar?)
}

class IndicatorSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SeekBar(context, attrs) {

    /**
     * Range is fixed at 0-100 here, unlike the library's attribute-set min and max; values snap to
     * 1000 steps, so setProgress(33.33f) reads back 33.3.
     */
    init {
        max = STEPS
    }

    val progressFloat: Float
        get() = progress * 100f / STEPS

    fun setProgress(progress: Float) {
        setProgress((progress.coerceIn(0f, 100f) * STEPS / 100f).toInt())
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener?) {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener?.onSeeking(SeekParams(this@IndicatorSeekBar, progressFloat, fromUser))
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listener?.onStartTrackingTouch(this@IndicatorSeekBar)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener?.onStopTrackingTouch(this@IndicatorSeekBar)
            }
        })
    }

    companion object {
        private const val STEPS = 1000
    }
}
