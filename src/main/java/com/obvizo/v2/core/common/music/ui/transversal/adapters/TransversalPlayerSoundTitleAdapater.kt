/*
 * Binds PlayerSound titles into cells whose width comes from cellWidth. The font and text are
 * re-read from the player's state on every bind. addListData appends to or replaces the list and
 * redraws everything. onBindViewHolder sizes the cell, picks the section, applies its font and
 * shows either the live song title or the sound's own title.
 */
package com.obvizo.v2.core.common.music.ui.transversal.adapters

import android.content.Context
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.PlayerSound
import com.obvizo.v2.core.common.music.ui.transversal.views.TransversalPlayerSoundTitleView
import com.obvizo.v2.core.common.utils.Utils
import com.obvizo.v2.core.common.views.GBTextView
import com.obvizo.v2.data.Settings
import com.obvizo.v2.data.SettingsConstants

/**
 * Title carousel of the mini player: one cell per sound, each as wide as cellWidth's value.
 * The player's current section decides the look and the live title; sectionId stands in when it has none.
 */
class TransversalPlayerSoundTitleAdapater(private val context: Context,
                                          private val sectionId: String?,
                                          private val cellWidth: LiveData<Int>)
    : RecyclerView.Adapter<TransversalPlayerSoundTitleAdapater.SoundTitleViewHolder>() {

    /**
     * The adapter's own list. addListData copies the given elements in, so later changes to the
     * caller's list do not show.
     */
    private val listData = ArrayList<PlayerSound>()

    /**
     * With replace false the list grows. A null list only redraws, or clears everything when
     * replace is true.
     */
    fun addListData(list: ArrayList<PlayerSound>?, replace: Boolean) {
        if (replace) {
            listData.clear()
        }
        list?.let { listData.addAll(it) }
        // A full redraw is needed because one call may remove and add rows together.
        notifyDataSetChanged()
    }

    fun getGBItemsCount(): Int = listData.size

    override fun getItemCount(): Int = getGBItemsCount()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SoundTitleViewHolder {
        return SoundTitleViewHolder(TransversalPlayerSoundTitleView(context))
    }

    override fun onBindViewHolder(holder: SoundTitleViewHolder, position: Int) {
        // When cellWidth has no value, or a value of 0 or less, the width falls back to
        // MATCH_PARENT.
        val width = cellWidth.value?.takeIf { it > 0 } ?: ViewGroup.LayoutParams.MATCH_PARENT
        // Layout params are set on every bind because the width can change between binds.
        holder.itemView.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)

        val playerState = GBSoundPlayerManager.playerStateLiveData.value
        // Example: when the player state has section "s1", the constructor's sectionId is ignored;
        // it applies only when the player has no section.
        val section = playerState?.sectionId ?: sectionId
        val uiParams = TransversalPlayerSoundTitleView.TransversalPlayerMusicViewUIParams().generateParameters(section)
        holder.titleView.setGBSettingsFont(uiParams.textFont)

        // A LIVEPLUS stream broadcasts the title of the song on air.
        val liveTitle = if (Settings.getGbsettingsSectionsService(section) == SettingsConstants.Service.LIVEPLUS)
            playerState?.metadata?.get(GBSoundPlayerManager.METADATA_TITLE_SONG) as? String else null
        holder.titleView.text = if (Utils.isStringValid(liveTitle)) liveTitle else listData[position].title
    }

    class SoundTitleViewHolder(cell: TransversalPlayerSoundTitleView) : RecyclerView.ViewHolder(cell) {
        /**
         * Looked up once per holder, so the cell view must contain this id.
         */
        val titleView: GBTextView = cell.findViewById(R.id.transversal_player_sound_title)
    }
}
