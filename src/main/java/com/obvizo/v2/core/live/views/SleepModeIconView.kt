/*
 * A sleep-mode indicator that inflates its own layout, an icon image and a description label, into
 * itself from whichever constructor runs. initUI stores the tint, colours the label and shows the
 * off icon. setIconState then swaps between the on and off vector drawables, tinting each with the
 * stored colour, and setText replaces the label.
 */
package com.obvizo.v2.core.live.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.data.content.DataManager
import kotlinx.android.synthetic.main.sleep_mode_icon_view.view.*

class SleepModeIconView : RelativeLayout {

    // Tint shared by both icon drawables and the label text; it stays 0 until initUI runs, so
    // calling setIconState first tints the icon with 0.
    private var mTintColor: Int = 0

    constructor(context: Context) : super(context){
        LayoutInflater.from(context).inflate(R.layout.sleep_mode_icon_view, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.sleep_mode_icon_view, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.sleep_mode_icon_view, this, true)
    }
    fun initUI(tintColor: Int){
        mTintColor = tintColor
        sleep_mode_icon_description.setTextColor(mTintColor)
        setIconState(false)
    }

    fun setIconState(state: Boolean){
        val drawable = if (state) {
            UiUtils.createColoredDrawable(
                DataManager.getVectorDrawableFromResource(R.drawable.ic_gbicongeneric_sleep_mode_on),
                mTintColor
            )
        } else {
            UiUtils.createColoredDrawable(
                DataManager.getVectorDrawableFromResource(R.drawable.ic_gbicongeneric_sleep_mode_off),
                mTintColor
            )
        }

        sleep_mode_icon_image.setImageDrawable(drawable)
    }

    fun setText(text: String){
        sleep_mode_icon_description.text = text
    }
}
