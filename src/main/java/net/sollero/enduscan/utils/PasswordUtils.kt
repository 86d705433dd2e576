/*
 * Adds a show/hide toggle to a password EditText. Lifting a finger over the drawable at the
 * field's right end toggles it. Each toggle swaps the input type and the right-hand icon together,
 * so the icon follows the state just chosen. The field needs a right compound drawable set before
 * it is touched.
 */
package net.sollero.enduscan.utils

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText

import androidx.core.content.ContextCompat

import net.sollero.enduscan.R

class PasswordUtils {
    companion object {
        private const val SHOW_PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        private const val HIDE_PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

        @SuppressLint("ClickableViewAccessibility")
        fun addShowPasswordFunction(context: Context?, edittext: EditText) {
            // With a null context no listener is attached, since the context is needed to load the
            // icons.
            context?.let {
                edittext.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent): Boolean {
                        // Only finger-up is tested, and other events return false so the field
                        // keeps its normal handling. Example: with right at 1000 and an icon 64
                        // wide, a release at rawX 936 or more counts as a tap on the icon.
                        if (event.action == MotionEvent.ACTION_UP) {
                            // Touch landed on the right compound drawable (the eye icon)
                            if (event.rawX >= edittext.right - edittext.compoundDrawables[2].bounds.width()
                            ) {
                                // Any input type other than exactly SHOW_PASSWORD is treated as
                                // hidden, so that branch switches to visible.
                                if (edittext.inputType == SHOW_PASSWORD) {
                                    edittext.inputType = HIDE_PASSWORD
                                    edittext.setCompoundDrawablesWithIntrinsicBounds(
                                        null, null,
                                        ContextCompat.getDrawable(
                                            it,
                                            R.drawable.icon_password_off
                                        ), null
                                    )
                                } else {
                                    edittext.inputType = SHOW_PASSWORD
                                    edittext.setCompoundDrawablesWithIntrinsicBounds(
                                        null, null,
                                        ContextCompat.getDrawable(
                                            it,
                                            R.drawable.icon_password_on
                                        ), null
                                    )
                                }
                                // Consuming the event stops the tap on the icon from also being
                                // handled by the field itself.
                                return true
                            }
                        }
                        return false
                    }
                })
            }
        }
    }
}
