/*
 * Sets a 24 dp corner radius, converted to pixels with the screen density; at density 3 that is 72
 * px.
 */
package com.eltemex.capture.views

import android.content.Context
import android.util.AttributeSet
import com.eltemex.capture.util.getDp
import com.google.android.material.button.MaterialButton

/**
 * A button with fully rounded ends.
 */
class RoundedButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : MaterialButton(context, attrs) {

    init {
        cornerRadius = 24.getDp()
    }
}
