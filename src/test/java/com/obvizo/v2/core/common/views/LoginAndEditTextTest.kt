/*
 * Tests two views. GBAppleLoginButton takes its fill, pressed fill, border and content colours
 * from its dark or light style. GBMatEditText takes its text colours from a settings font, turns
 * quick taps into clicks, and aligns its text and hint to the right for right-to-left layouts. The
 * activity serves only as a context and is built lazily after TestHost.
 */
package com.obvizo.v2.core.common.views

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import com.obvizo.v2.GBMainActivity
import com.obvizo.v2.TestHost
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.common.views.material.edittext.GBMatEditText
import com.obvizo.v2.core.data.models.settings.GBSettingsFont
import com.obvizo.v2.data.SettingsConstants.AppleButtonStyle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginAndEditTextTest {

    private val activity by lazy {
        TestHost.startMusic(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(GBMainActivity::class.java).setup().get()
    }

    @Test
    fun appleButtonTakesTheColoursOfItsStyle() {
        for ((style, fill, content) in listOf(Triple(AppleButtonStyle.DARK, Color.BLACK, Color.WHITE),
                Triple(AppleButtonStyle.LIGHT, Color.WHITE, Color.BLACK))) {
            // Pressing lightens a dark fill and darkens a light one, through the same UiUtils
            // helpers.
            val press = if (style == AppleButtonStyle.DARK) UiUtils.getLightenColor(fill) else UiUtils.getDarkenColor(fill)
            for (bordered in listOf(true, false)) {
                val button = GBAppleLoginButton(activity)
                button.initUI(style, bordered)
                for (pressed in listOf(false, true)) {
                    button.isPressed = pressed
                    // current is the drawable the background shows for the pressed state just set.
                    val shape = shadowOf(button.background.current as GradientDrawable)
                    assertEquals(if (pressed) press else fill, shape.lastSetColor)
                    // A border is 1 dp wide, converted to pixels for the test density; without a
                    // border the width is 0.
                    assertEquals(if (bordered) UiUtils.convertDpToPixel(1f, activity) else 0, shape.strokeWidth)
                    if (bordered) assertEquals(content, shape.strokeColor)
                }
                assertEquals(content, button.textView.currentTextColor)
                assertEquals(PorterDuffColorFilter(content, PorterDuff.Mode.SRC_IN), button.iconView.colorFilter)
                assertEquals("Sign in with Apple", button.text.toString())
            }
        }
    }

    @Test
    fun editTextTakesTheFontColoursClicksOnQuickTapsAndAlignsRightForRtl() {
        val field = GBMatEditText(activity)
        field.settingsFont = GBSettingsFont(JSONObject("""{"color": "#112233"}"""))
        // A single colour gives a plain list that is not stateful.
        assertEquals(listOf(false, 0xFF112233.toInt()), field.editText.textColors.let { listOf(it.isStateful, it.defaultColor) })
        field.settingsFont = GBSettingsFont(JSONObject("""{"color": "#112233", "selectedcolor": "#445566"}"""))
        val (c, s) = listOf(0xFF112233.toInt(), 0xFF445566.toInt())
        // With selectedcolor the list becomes stateful: enabled maps to color, and enabled plus
        // selected maps to selectedcolor.
        assertEquals(listOf(c, s), listOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(android.R.attr.state_enabled, android.R.attr.state_selected))
                .map { field.editText.textColors.getColorForState(it, 0) })

        var clicks = 0
        field.setOnClickListener { clicks++ }
        val up = { held: Long -> MotionEvent.obtain(1000, 1000 + held, MotionEvent.ACTION_UP, 0f, 0f, 0) }
        // An up 199 ms after the down is intercepted and clicks, but one at 200 ms is not, so a
        // tap must be shorter than 200 ms.
        assertEquals(listOf(true, false), listOf(field.onInterceptTouchEvent(up(199)), field.onInterceptTouchEvent(up(200))))
        assertEquals(1, clicks)

        for ((rtl, side) in listOf(true to Gravity.RIGHT, false to Gravity.LEFT)) {
            field.setRTL(rtl)
            // The edit text and its hint both take the side for each direction.
            assertEquals(listOf(side, side), listOf(field.editText, field.hintView).map { it.gravity and Gravity.HORIZONTAL_GRAVITY_MASK })
        }
    }
}
