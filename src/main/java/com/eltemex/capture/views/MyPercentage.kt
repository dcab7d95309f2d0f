package com.eltemex.capture.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Shows a progress of 0..100 as a percentage, such as "42%".
 */
class MyPercentage @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /**
     * The new value shows at once, whether or not the view was already showing.
     */
    fun setProgress(percent: Int, wasVisible: Boolean) {
        text = "$percent%"
    }
}
