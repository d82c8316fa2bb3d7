// Stand-in for AVLoadingIndicatorView (com.wang.avi), which no registry here serves: a plain
// indeterminate spinner with the members the app calls.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
    }
}
