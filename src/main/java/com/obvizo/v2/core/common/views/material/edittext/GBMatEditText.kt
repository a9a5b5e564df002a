/*
 * Material edit text that applies the app font settings and turns quick taps into clicks on the
 * whole view. Assigning settingsFont recolors the text, using a state list when a selected color
 * is set. It also resets text and hint to one fixed pixel size. The other methods adjust the
 * background view's margins and the field alignment.
 */
package com.obvizo.v2.core.common.views.material.edittext

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewGroup

import com.obvizo.ctfbearapp.R
import com.obvizo.gbuikit.material.edittext.GBUIMatEditText
import com.obvizo.gbuikit.material.edittext.GBUIMatEditTextStyle
import com.obvizo.v2.core.data.models.settings.GBSettingsFont

/**
 * Default material edittext used in app
 */
open class GBMatEditText : GBUIMatEditText {

    /**
     * A property initializer does not call the setter, so the colors and sizes below take effect
     * only on a later assignment.
     */
    var settingsFont: GBSettingsFont = GBSettingsFont(null)
        set(value) {
            field = value

            // A selectedColor of 0 counts as unset, and the text then gets the single plain color.
            if (field.selectedColor != 0) {
                // The first matching row wins. For example, an enabled and selected field matches
                // the selected row before the enabled row and shows selectedColor.
                val states = arrayOf<IntArray>(
                    intArrayOf(android.R.attr.state_checked),  // checked
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(android.R.attr.state_enabled),
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(-android.R.attr.state_checked) // unchecked
                )

                val colors = intArrayOf(
                    field.selectedColor,
                    field.selectedColor,
                    field.color,
                    field.color,
                    field.color
                )

                val csl = ColorStateList(states, colors)
                editText.setTextColor(csl)
            } else {
                editText.setTextColor(field.color)
            }

            // The size is read in pixels and applied as px, so it is not scaled a second time.
            editText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.material_edittext_text_size).toFloat()
            )
            hintView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.material_edittext_text_size).toFloat()
            )
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * A quick tap (released in less than 200 ms) is handled as a click on this view;
     * other touch events are not intercepted
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_UP) {
            // For example, a touch down at 1000 ms and up at 1150 ms lasts 150 ms and counts as a
            // tap.
            val pressDuration = event.eventTime - event.downTime
            if (pressDuration < 200 /* ms */) {
                // The result of performClick decides whether the release is intercepted from the
                // child field.
                return performClick()
            }
        }

        return false
    }

    fun setLeftMargin(leftMargin: Int) {
        // The existing params are edited in place, and the margin shows on the background view's
        // next layout.
        val backgroundLayoutParams = backgroundView.layoutParams as ViewGroup.MarginLayoutParams
        backgroundLayoutParams.leftMargin = leftMargin
    }

    fun setRightMargin(rightMargin: Int) {
        val backgroundLayoutParams = backgroundView.layoutParams as ViewGroup.MarginLayoutParams
        backgroundLayoutParams.rightMargin = rightMargin
    }

    fun setRTL(isRTL: Boolean) {
        // RTL maps to right alignment, and anything else maps to left.
        val alignement = if (isRTL) GBUIMatEditTextStyle.FieldAlignment.RIGHT else GBUIMatEditTextStyle.FieldAlignment.LEFT
        setFieldAlignment(alignement)
    }
}
