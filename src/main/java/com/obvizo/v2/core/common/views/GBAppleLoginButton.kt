/*
 * Builds the styling of an Apple sign-in button. initUI picks a fill color and a contrasting color
 * from the style and passes both to generateBackgroundDrawable, which builds the state-list
 * background. It then tints the logo and label with the contrasting color through
 * styleButtonContent. DARK fills with the dark color and uses the light one for content and
 * border, and LIGHT does the reverse. Icon height, label text and bold type are applied whatever
 * the style.
 */
package com.obvizo.v2.core.common.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet

import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.common.views.buttons.GBButtonIcon
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.languages.Languages
import com.obvizo.v2.data.SettingsConstants

class GBAppleLoginButton : GBButtonIcon {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet , defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    public fun initUI(style: SettingsConstants.AppleButtonStyle?, bordered: Boolean) {

        // Colors
        val defaultAppleDarkColor = resources.getColor(R.color.apple_signin_dark_color);
        val defaultAppleLightColor = resources.getColor(R.color.apple_signin_light_color);

        var background: StateListDrawable? = null
        // With a null style neither branch runs, so background stays null and the existing
        // background and content colors are kept.
        when (style) {
            SettingsConstants.AppleButtonStyle.DARK -> {
                // The fill is the dark color, and the light color serves as the border stroke and
                // the content tint.
                background = generateBackgroundDrawable(style, defaultAppleDarkColor, defaultAppleLightColor, bordered)
                styleButtonContent(R.drawable.ic_apple_logo, defaultAppleLightColor)
            }
            SettingsConstants.AppleButtonStyle.LIGHT -> {
                background = generateBackgroundDrawable(style, defaultAppleLightColor, defaultAppleDarkColor, bordered)
                styleButtonContent(R.drawable.ic_apple_logo, defaultAppleDarkColor)
            }
            null -> {}
        }

        iconView.maxHeight = resources.getDimensionPixelOffset(R.dimen.gbbuttonicon_max_height_login)
        // The background is replaced only when a style produced one.
        background?.let { setBackground(it) }
        setText(Languages.getSigninWithApple())
        // Passing the current typeface keeps its family and only adds bold.
        textView.setTypeface(textView.typeface, Typeface.BOLD)
    }

    /**
     * The color argument is the fill of both shapes, and strokeColor is used only for the 1 dp
     * border when bordered is true.
     */
    private fun generateBackgroundDrawable(style: SettingsConstants.AppleButtonStyle, color: Int, strokeColor: Int, bordered: Boolean): StateListDrawable {
        val backgroundState = StateListDrawable()

        // Normal state
        val normalDrawable = UiUtils.generateShape(context, SettingsConstants.ButtonStyle.SQUARE_ROUNDED_NORMAL)
        normalDrawable.setColor(color)
        if (bordered) {
            normalDrawable.setStroke(UiUtils.convertDpToPixel(1f, context), strokeColor)
        }

        // Press state
        var pressColor = UiUtils.getDarkenColor(color)
        // DARK fills get lighter when pressed and every other fill gets darker.
        if (style == SettingsConstants.AppleButtonStyle.DARK) { pressColor = UiUtils.getLightenColor(color) }

        val pressDrawable = UiUtils.generateShape(context, SettingsConstants.ButtonStyle.SQUARE_ROUNDED_NORMAL)
        pressDrawable.setColor(pressColor)
        if (bordered) {
            pressDrawable.setStroke(UiUtils.convertDpToPixel(1f, context), strokeColor)
        }

        // When the state changes, the outgoing drawable fades out over 100 ms.
        backgroundState.setExitFadeDuration(100)
        // StateListDrawable uses the first entry that matches, so an activated button keeps the
        // normal fill even while pressed. The empty set added last matches every other state.
        backgroundState.addState(intArrayOf(android.R.attr.state_activated), normalDrawable)
        backgroundState.addState(intArrayOf(android.R.attr.state_pressed), pressDrawable)
        backgroundState.addState(intArrayOf(), normalDrawable)



        return backgroundState
    }

    // Tints the text and the icon; an icon resource of -1 keeps the current icon
    fun styleButtonContent(iconRes: Int, color: Int) {
        mTextView.setTextColor(color)
        if (iconRes != -1) {
            val icon: Drawable? = DataManager.getVectorDrawableFromResource(iconRes)
            mIconView.setImageDrawable(icon)
        }
        mIconView.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
