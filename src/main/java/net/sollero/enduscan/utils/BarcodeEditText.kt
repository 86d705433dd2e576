package net.sollero.enduscan.utils

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatEditText

/**
 * Only the XML-inflation constructor exists, so this view must come from a layout.
 */
class BarcodeEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    // Not reported as a text editor, so no soft keyboard is shown for scanner input
    override fun onCheckIsTextEditor() = false
}
