/*
 * A RelativeLayout that inflates the transversal player music layout into itself and attaches it
 * in init, so all three constructors end up with the same child views. Its nested parameters class
 * reuses the common list-cell parameter generation unchanged.
 */
package com.obvizo.v2.core.common.music.ui.transversal.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.cell_parameters.CommonListCellBaseUIParameters

/**
 * View used to show a sound title in the Transversal player
 */
class TransversalPlayerSoundTitleView : RelativeLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        LayoutInflater.from(context)
                .inflate(R.layout.transversal_player_music_view, this, true)
    }


    fun initUI(uiParams: TransversalPlayerMusicViewUIParams) {
    }

    class TransversalPlayerMusicViewUIParams: CommonListCellBaseUIParameters() {

        /**
         * This runs the base generation for the section and returns the same instance typed as the
         * subclass, so callers can chain it and keep that type.
         */
        override fun generateParameters(sectionId: String?): TransversalPlayerMusicViewUIParams {
            super.generateParameters(sectionId)
            return this
        }
    }
}
