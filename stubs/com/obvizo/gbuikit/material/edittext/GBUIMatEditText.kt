// Stand-in for the material edit text of the maker's UI kit (not served here): a field box, a
// hint and the edit text itself inside it, built in code with Android's own views.
package com.obvizo.gbuikit.material.edittext

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

open class GBUIMatEditText : FrameLayout {

    /** The field's box, which holds the hint and the text; its params are MarginLayoutParams. */
    val backgroundView: FrameLayout = FrameLayout(context)
    val hintView: TextView = TextView(context)
    val editText: EditText = EditText(context)

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        val padding = dp(8f)

        backgroundView.background = GradientDrawable().apply {
            setStroke(dp(1f), Color.GRAY)
            cornerRadius = dp(4f).toFloat()
        }
        addView(backgroundView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        hintView.setTextColor(Color.GRAY)
        hintView.setPadding(padding, padding / 2, padding, 0)
        backgroundView.addView(hintView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.LEFT))

        // The box is drawn by backgroundView, so the edit text has none of its own.
        editText.background = null
        editText.setPadding(padding, padding, padding, padding)
        backgroundView.addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16f)
        })

        setFieldAlignment(GBUIMatEditTextStyle.FieldAlignment.LEFT)
    }

    /** Puts the field's text and hint on the left (left to right) or the right (right to left). */
    fun setFieldAlignment(alignment: GBUIMatEditTextStyle.FieldAlignment) {
        val isRight = alignment == GBUIMatEditTextStyle.FieldAlignment.RIGHT
        val side = if (isRight) Gravity.RIGHT else Gravity.LEFT
        val direction = if (isRight) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR

        for (view in arrayOf<TextView>(editText, hintView)) {
            view.gravity = side or Gravity.CENTER_VERTICAL
            view.textDirection = direction
            // The text follows the gravity rather than the view's layout direction.
            view.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
        hintView.layoutParams = (hintView.layoutParams as LayoutParams).apply { gravity = Gravity.TOP or side }
    }

    private fun dp(value: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics))
}
