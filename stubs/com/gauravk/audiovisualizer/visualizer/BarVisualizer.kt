// Stand-in for BarVisualizer (com.gauravk.audiovisualizer), which no registry here serves: bars
// drawn from android.media.audiofx.Visualizer's waveform of the given audio session.
package com.gauravk.audiovisualizer.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

class BarVisualizer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var visualizer: Visualizer? = null
    private var bytes: ByteArray? = null
    /**
     * Colour and the 32 bars are fixed here, and attrs reach only View, unlike the library, whose
     * colour and bar density come from layout attributes.
     */
    private val paint = Paint().apply { color = 0xFFFF4081.toInt() }

    fun setAudioSessionId(audioSessionId: Int) {
        release()
        visualizer = try {
            Visualizer(audioSessionId).apply {
                captureSize = Visualizer.getCaptureSizeRange()[1]
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                        bytes = waveform
                        postInvalidate()
                    }

                    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, samplingRate: Int) {}
                }, Visualizer.getMaxCaptureRate() / 2, true, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun show() {
        try {
            visualizer?.enabled = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hide() {
        try {
            visualizer?.enabled = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        bytes = null
        invalidate()
    }

    fun release() {
        visualizer?.release()
        visualizer = null
        bytes = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = bytes ?: return
        if (data.isEmpty()) return
        val barWidth = width.toFloat() / BARS
        for (i in 0 until BARS) {
            val sample = abs((data[i * data.size / BARS].toInt() and 0xFF) - 128) / 128f
            val barHeight = height * sample
            canvas.drawRect(i * barWidth + 1, height - barHeight, (i + 1) * barWidth - 1, height.toFloat(), paint)
        }
    }

    companion object {
        private const val BARS = 32
    }
}
