// Stands in for the maker's UI kit time picker (com.obvizo.gbuikit), which is not served: a row of
// Android NumberPickers for hours, minutes and seconds.
package com.obvizo.gbuikit.components.pickers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.obvizo.gbuikit.styles.GBUIColor
import com.obvizo.gbuikit.styles.GBUIFont

/**
 * Hours, minutes and seconds pickers laid out as "h : min : s". The seconds can be hidden, and a
 * maximum time limits what can be picked.
 */
class GBUITimePicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val mHourPicker = NumberPicker(context)
    private val mMinutePicker = NumberPicker(context)
    private val mSecondPicker = NumberPicker(context)
    private val mHourLabel = TextView(context)
    private val mMinuteLabel = TextView(context)
    private val mSecondLabel = TextView(context)
    private val mMinuteSeparator = TextView(context)
    private val mSecondSeparator = TextView(context)

    private var mSecondsEnabled = true
    private var mMaxTime: GBUITime? = null
    private val mHighlightPaint = Paint().apply { color = 0 }

    /** The time shown by the pickers (seconds are 0 while hidden), never above the maximum time. */
    val selectedTime: GBUITime
        get() {
            val seconds = if (mSecondsEnabled) mSecondPicker.value else 0
            val time = GBUITime(mHourPicker.value, mMinutePicker.value, seconds)
            val max = mMaxTime
            return if (max != null && totalSeconds(time) > totalSeconds(max)) max else time
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // onDraw paints the highlight band behind the pickers.
        setWillNotDraw(false)

        mHourPicker.minValue = 0
        mHourPicker.maxValue = 23
        for (picker in listOf(mMinutePicker, mSecondPicker)) {
            picker.minValue = 0
            picker.maxValue = 59
            picker.setFormatter { value -> String.format("%02d", value) }
        }
        mHourLabel.text = "h"
        mMinuteLabel.text = "min"
        mSecondLabel.text = "s"
        mMinuteSeparator.text = ":"
        mSecondSeparator.text = ":"

        addColumn(mHourPicker, mHourLabel)
        addSeparator(mMinuteSeparator)
        addColumn(mMinutePicker, mMinuteLabel)
        addSeparator(mSecondSeparator)
        addColumn(mSecondPicker, mSecondLabel)

        mHourPicker.setOnValueChangedListener { _, _, _ -> applyMaxTime() }
        mMinutePicker.setOnValueChangedListener { _, _, _ -> applyMaxTime() }
    }

    /** Shows or hides the seconds picker, its label and the separator before it. */
    fun enableSeconds(enabled: Boolean) {
        mSecondsEnabled = enabled
        val visibility = if (enabled) View.VISIBLE else View.GONE
        mSecondSeparator.visibility = visibility
        mSecondPicker.visibility = visibility
        mSecondLabel.visibility = visibility
    }

    fun setCurrentTime(time: GBUITime) {
        mHourPicker.value = time.hours
        applyMaxTime()
        mMinutePicker.value = time.minutes
        applyMaxTime()
        mSecondPicker.value = time.seconds
    }

    /** Limits the pickers: at the maximum hour the minutes go up to the maximum's, and so on. */
    fun setMaxTime(time: GBUITime) {
        mMaxTime = time
        applyMaxTime()
    }

    fun setPickersFont(font: GBUIFont) {
        val typeface = typefaceOf(font)
        for (picker in listOf(mHourPicker, mMinutePicker, mSecondPicker)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                picker.setTextColor(font.color.color)
                picker.setTextSize(font.size)
            }
            // The picker's own text field, for older systems and for the typeface.
            for (i in 0 until picker.childCount) {
                val child = picker.getChildAt(i)
                if (child is EditText) {
                    applyFont(child, font, typeface)
                }
            }
        }
    }

    fun setSeparatorsFont(font: GBUIFont) {
        val typeface = typefaceOf(font)
        applyFont(mMinuteSeparator, font, typeface)
        applyFont(mSecondSeparator, font, typeface)
    }

    fun setLabelsFont(font: GBUIFont) {
        val typeface = typefaceOf(font)
        applyFont(mHourLabel, font, typeface)
        applyFont(mMinuteLabel, font, typeface)
        applyFont(mSecondLabel, font, typeface)
    }

    /** Colour of the band drawn behind the selected row. */
    fun setHighlightColor(color: GBUIColor) {
        mHighlightPaint.color = color.color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mHighlightPaint.color != 0 && mHourPicker.height > 0) {
            // A NumberPicker shows three rows; the selected one is the middle third.
            val rowHeight = mHourPicker.height / 3f
            val top = mHourPicker.top + rowHeight
            canvas.drawRect(0f, top, width.toFloat(), top + rowHeight, mHighlightPaint)
        }
    }

    private fun addColumn(picker: NumberPicker, label: TextView) {
        addView(picker, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val labelParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        labelParams.marginStart = dp(4)
        addView(label, labelParams)
    }

    private fun addSeparator(separator: TextView) {
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.marginStart = dp(8)
        params.marginEnd = dp(8)
        addView(separator, params)
    }

    /** Sets each picker's range from the maximum time and the values picked above it. */
    private fun applyMaxTime() {
        val max = mMaxTime ?: return
        mHourPicker.maxValue = max.hours
        val atMaxHour = mHourPicker.value == max.hours
        mMinutePicker.maxValue = if (atMaxHour) max.minutes else 59
        val atMaxMinute = atMaxHour && mMinutePicker.value == max.minutes
        mSecondPicker.maxValue = if (atMaxMinute) max.seconds else 59
    }

    private fun applyFont(view: TextView, font: GBUIFont, typeface: Typeface?) {
        view.setTextColor(font.color.color)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size)
        if (typeface != null) {
            view.typeface = typeface
        }
    }

    private fun typefaceOf(font: GBUIFont): Typeface? =
        font.fontPath?.let { path -> runCatching { Typeface.createFromFile(path) }.getOrNull() }

    private fun totalSeconds(time: GBUITime): Int = (time.hours * 60 + time.minutes) * 60 + time.seconds

    private fun dp(value: Int): Int = Math.round(value * resources.displayMetrics.density)

    /** A duration in hours, minutes and seconds. */
    class GBUITime(val hours: Int, val minutes: Int, val seconds: Int) {
        companion object {
            fun newFromHours(hours: Int): GBUITime = GBUITime(hours, 0, 0)

            /** For example, 90 minutes gives 1 h 30. */
            fun newFromMinutes(minutes: Int): GBUITime = GBUITime(minutes / 60, minutes % 60, 0)
        }
    }
}
